package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Checkout screen. The yearMonthList field is rebuilt on every layout build and is read by GRID
 * assets while the surfaces of that same build are produced.
 */
public class CheckoutActivity extends AppCompatActivity {
    private static final String TAG;

    private ImageView ivBack;

    /**
     * Holds one "year_MM_SS" key per template month, with month and surface padded to two digits;
     * for month 3 on surface 5 the key ends in "_03_05".
     */
    private List<String> yearMonthList = new ArrayList<>();

    /**
     * Builds the layout description of a calendar print project and writes it as JSON into the app's files directory.
     */
    private void prepareLayoutFileForCalendar(ShoppingCartItem cartItem) {
        // Without a photo book record, nothing is written, no log is pushed and the cart item's
        // layout path is left as it was.
        Log.i(TAG, "prepareLayoutFileForCalendar+");

        PrintProject printProject = cartItem.getPrintProject();
        List<PrintItem> printItemList = printProject.getPrintItems();

        cartItem.appendLogLine("prepareLayoutFileForCalendar", "status", "started");
        // SPSS calendars are laid out as single left pages instead of spreads. A missing product
        // or print type throws, is logged, and the calendar is treated as not SPSS.
        boolean isSPSSCalendar;
        try {
            isSPSSCalendar = printProject.getProduct().getPrintType().equalsIgnoreCase("SPSS");
        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
            t.printStackTrace();
            isSPSSCalendar = false;
        }
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
        if (ixriTra != null) {
            GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
            // Check if the product include cover.
            int numOfSurface = Math.round(1.0f * ProductUtils.getMaxPages(printProject.getProduct()) / 2.0f);
            boolean isCover = false;
            // Surfaces are half the product's maximum page count, rounded, plus one in front for a
            // cover. For example, 25 pages round 12.5 up to 13 surfaces, and 24 pages with a cover
            // give 12 + 1 = 13.
            if (templateResponse != null && templateResponse.getCover() != null) {
                isCover = true;
                numOfSurface++;
            }
            try {
                // The list is cleared first because the field outlives a single call. If reading
                // the template throws part way through, the error is logged and whatever keys were
                // already added stay in the list.
                yearMonthList.clear();
                if (templateResponse != null) {
                    if (templateResponse.getMetadata() != null) {
                        if (templateResponse.getMetadata().getYears() != null) {
                            for (Year year : templateResponse.getMetadata().getYears()) {
                                Log.i(TAG, "prepareLayoutFileForCalendar: year.getMonths().size(): " + year.getMonths().size());
                                for (Month month : year.getMonths()) {
                                    String monthStr;
                                    if (month.getMonth() >= 10) {
                                        monthStr = month.getMonth() + "";
                                    } else {
                                        monthStr = "0" + month.getMonth();
                                    }
                                    String surfaceStr = "";
                                    if (month.getSurface() < 10) {
                                        surfaceStr = "0" + month.getSurface();
                                    } else {
                                        surfaceStr = month.getSurface() + "";
                                    }
                                    yearMonthList.add(year.getYear() + "_" + monthStr + "_" + surfaceStr);
                                    Log.i(TAG, "prepareLayoutFileForCalendar: ADD month to list: " + year.getYear() + "_" + monthStr + "_" + surfaceStr);
                                }
                            }
                            // The sorted order decides which month each surface gets, because GRID
                            // assets look a month up by surface position.
                            yearMonthList = Utils.sortYearMonthList(this, yearMonthList);
                        }
                    }
                }
            } catch (Throwable t) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                t.printStackTrace();
            }

            List sortedPageAssetList = new ArrayList<>();
            if (templateResponse != null && templateResponse.getPages() != null) {
                if (templateResponse.getPages().getAssets() != null) {
                    // Page assets sorted by z-index. They are used later to resolve which surface
                    // an instanced photo belongs to.
                    sortedPageAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
                }
            }
            Log.i(TAG, "prepareLayoutFileForCalendar: isCover: " + isCover + ", numOfSurface: " + numOfSurface + ", isSPSSCalendar: " + isSPSSCalendar + ", sortedPageAssetList.size(): " + sortedPageAssetList.size());

            // Product element
            ProductV2 product = new ProductV2(2.1f);
            // The build ends up on disk only as JSON: one ProductV2 holding one SurfaceV2 per
            // generated surface.
            product.setBookId(cartItem.getBookId());
            product.setOrderId(String.valueOf(getStoryApplication().getOrderId()));
            product.setTemplateId(ixriTra.getCoverTemplate());
            product.setType(printProject.getProduct().getPrintType());

            List<SurfaceV2> surfaceList = new ArrayList<>();

            // For each surface in product
            for (int nPage = 0; nPage < numOfSurface; nPage++) {
                // Each surface has its own try block, so a failure drops that surface only and the
                // loop moves on to the next.
                try {
                    if (templateResponse != null && templateResponse.getPages() != null
                            && templateResponse.getPages().getAssets() != null
                            && templateResponse.getPages().getAssets().size() > 0) {
                        SurfaceV2 surface = new SurfaceV2();
                        surface.setType(SurfaceV2.Type.SPREAD);
                        if (isSPSSCalendar) {
                            surface.setType(SurfaceV2.Type.PAGE);
                            surface.setPageSide(SurfaceV2.PageSide.LEFT);
                        }
                        // Surface indexes are 1-based. A surface that is skipped still uses up its
                        // number, so the next surface does not shift down to fill the gap.
                        int surfaceIndex = nPage + 1;
                        surface.setSurfaceIndex(String.valueOf(surfaceIndex));
                        // White is the default. This value is also what later decides whether
                        // caption text is switched to white, even when no background color was set
                        // on the surface.
                        int bgRGB = Color.WHITE;
                        if (ixriTra != null) {
                            try {
                                IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                                // A background chosen in the editor (auto, color or graphic) takes
                                // priority over the template's page color. An unparsable template
                                // color throws inside Color.parseColor, is logged, and the surface
                                // keeps no background color.
                                if (IxriTraUiEngine.getInstance().isAutoPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isColorPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isGraphicPageBackground(this, nPage, false)) {
                                    bgRGB = IxriTraUiEngine.getInstance().getBackgroundColor(this, nPage, false);
                                    surface.setBackgroundColor(GpsClient.intToColor(bgRGB));
                                } else {
                                    if (templateResponse.getPages().getBackgroundColor() != null) {
                                        bgRGB = Color.parseColor(templateResponse.getPages().getBackgroundColor());
                                        surface.setBackgroundColor(GpsClient.intToColor(bgRGB));
                                    }
                                }
                            } catch (Throwable t) {
                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                t.printStackTrace();
                            }
                        }

                        List<ai.dalridex.ixritra.opencart.templates.item.Asset> sortedAssetList;
                        // Surface 0 uses the cover assets and cover colors only when a cover
                        // template exists. Without one, surface 0 is an ordinary page.
                        if (isCover && nPage == 0 && templateResponse.getCover() != null
                                && templateResponse.getCover().getAssets() != null
                                && templateResponse.getCover().getAssets().size() > 0) {
                            sortedAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getCover().getAssets());
                            surface.setType(SurfaceV2.Type.COVER);
                            for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : sortedAssetList) {
                                try {
                                    if (asset.getType().equalsIgnoreCase("PHOTO")) {
                                        asset.getInstanceOf();
                                    }
                                } catch (Throwable t) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                    t.printStackTrace();
                                }
                            }
                            if (ixriTra != null) {
                                try {
                                    IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                                    if (IxriTraUiEngine.getInstance().isAutoPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isColorPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isGraphicPageBackground(this, nPage, false)) {
                                        bgRGB = IxriTraUiEngine.getInstance().getBackgroundColor(this, nPage, false);
                                        surface.setBackgroundColor(GpsClient.intToColor(bgRGB));
                                    } else {
                                        if (templateResponse.getCover().getBackgroundColor() != null) {
                                            bgRGB = Color.parseColor(templateResponse.getCover().getBackgroundColor());
                                            surface.setBackgroundColor(GpsClient.intToColor(bgRGB));
                                        }
                                    }
                                } catch (Throwable t) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                    t.printStackTrace();
                                }
                            }
                        } else {
                            sortedAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
                        }

                        // Both counters start at -1 and are incremented before use, so the first
                        // photo or caption on a surface gets 0.
                        int textIndex = -1;
                        int photoIndex = -1;
                        for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : sortedAssetList) {
                            // Strategies are page numbers. With a cover, surface 0 is the cover
                            // and inside surface n is page n. Without a cover, surface n is page n
                            // + 1.
                            int targetStrategy = isCover ? nPage : surfaceIndex;
                            if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                                for (int strategy : asset.getStrategy()) {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                                }
                            }
                            // An asset is drawn when its strategy list names this page. Otherwise,
                            // if it is cyclable, it is drawn on each page reached by adding the
                            // cycle length again and again. For example, strategy 2 with cycle 3
                            // matches pages 5, 8, 11 and so on.
                            int cycle = asset.getCycle() != null ? asset.getCycle() : 0;
                            boolean needToDraw = false;
                            if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                                Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                                needToDraw = true;
                            } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null
                                    && asset.getCycle() != null && asset.getCycle() > 0) {
                                // The cycle offset keeps growing across all strategies of the asset.
                                for (int strategy : asset.getStrategy()) {
                                    while (true) {
                                        int cycledStrategy = strategy + cycle;
                                        if (targetStrategy < cycledStrategy) {
                                            break;
                                        }
                                        try {
                                            if (targetStrategy == cycledStrategy) {
                                                Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + cycle);
                                                needToDraw = true;
                                                break;
                                            }
                                            cycle += asset.getCycle();
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                            }
                            // On the cover surface every cover asset is drawn, whatever its
                            // strategy says.
                            if (isCover && nPage == 0) {
                                needToDraw = true;
                            }

                            try {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", asset.getType(): " + asset.getType() + ", asset.getzIndex(): " + asset.getzIndex() + ", needToDraw: " + needToDraw);
                                } catch (Throwable t) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                    t.printStackTrace();
                                }
                                // The element is built before the draw check so the asset's target
                                // is read for every asset. Elements that are not drawn are simply
                                // never added to the surface.
                                ElementV2 element = new ElementV2();
                                element.setId(asset.getId());
                                element.setType(asset.getType());
                                element.setzIndex(asset.getzIndex());
                                element.setTarget(new Rect(asset.getTarget().getRelative().getLeft().floatValue(),
                                        asset.getTarget().getRelative().getTop().floatValue(),
                                        asset.getTarget().getRelative().getRight().floatValue(),
                                        asset.getTarget().getRelative().getBottom().floatValue()));
                                if (!needToDraw) {
                                    continue;
                                }

                                if (asset.getType().equalsIgnoreCase("PHOTO")) {
                                    try {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    element.setType("IMAGE");
                                    photoIndex++;
                                    // Photos on an inside page take the print item that the
                                    // utility reports for this page, clamped so it is never below
                                    // 0. Cover photos instead take print items 0, 1, 2 and so on,
                                    // in z-index order.
                                    int printItemIndex = Math.max(0, Utils.getPhotoIndexForSurface(this, nPage + (isCover ? 0 : 1)));
                                    if (isCover && nPage == 0) {
                                        printItemIndex = photoIndex;
                                    }
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO surfaceIndex: " + nPage + ", printItemIndex: " + printItemIndex);
                                    try {
                                        if (asset.getInstanceOf() != null) {
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO getInstanceOf asset.getInstanceOf(): " + asset.getInstanceOf());
                                            // An asset that is an instance of another takes the
                                            // photo index of the surface worked out from the page
                                            // assets and the instanced id. No clamp to 0 is
                                            // applied on this path.
                                            printItemIndex = Utils.getPhotoIndexForSurface(this, Utils.getStrategyFromId(this, sortedPageAssetList, asset.getInstanceOf()) + (isCover ? 0 : 1));
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO getInstanceOf printItemIndex: " + printItemIndex);
                                        }
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    // An index outside the print item list throws here. The
                                    // asset-level catch then drops just this element and leaves
                                    // the rest of the surface intact.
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
                                    // Map the crop rectangle into the rotated / mirrored image space.
                                    Matrix matrix = new Matrix();
                                    // The pivot (0.5, 0.5) treats the crop as fractions of the
                                    // image. For example, a 90-degree turn maps the left half (0,
                                    // 0, 0.5, 1) to the top half (0, 0, 1, 0.5). A horizontal flip
                                    // then mirrors the result across x = 0.5.
                                    matrix.setRotate(source.getRotate(), 0.5f, 0.5f);
                                    if (source.isFlipHorizontal()) {
                                        matrix.postScale(-1.0f, 1.0f, 0.5f, 0.5f);
                                    }
                                    matrix.mapRect(cropRect);
                                    source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                } else if (asset.getType().equalsIgnoreCase("IMAGE")) {
                                    try {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_IMAGE asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    // When the page background comes from the editor as auto or
                                    // color, template images whose id or asset name contains
                                    // "background" are left out, so they do not cover the surface
                                    // color.
                                    if ((IxriTraUiEngine.getInstance().isAutoPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isColorPageBackground(this, nPage, false))
                                            && (asset.getId().contains("background")
                                            || (asset.getSource() != null && asset.getSource().getAssetName() != null
                                            && asset.getSource().getAssetName().contains("background")))) {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_IMAGE pageIndex: " + nPage + ", asset.getId(): " + asset.getId() + " - SKIP this asset!");
                                        continue;
                                    }
                                    // Assets flagged unsafe are never placed on the surface.
                                    if (asset.getUnsafe() != null && asset.getUnsafe()) {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: unsafe asset.getId(): " + asset.getId());
                                        continue;
                                    }
                                    Source.AssetSource source = new Source.AssetSource(asset.getSource().getAssetName());
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    source.setCrop(new Rect(asset.getSource().getCrop().getLeft().intValue(),
                                            asset.getSource().getCrop().getTop().intValue(),
                                            asset.getSource().getCrop().getRight().intValue(),
                                            asset.getSource().getCrop().getBottom().intValue()));
                                    source.setFolderKey(asset.getSource().getFolderKey());
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                } else if (asset.getType().equalsIgnoreCase("TEXT")) {
                                    try {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    element.setType("IMAGE");
                                    textIndex++;
                                    // Caption pages are stored under the key (surface + 1) * 100 +
                                    // caption number. For example, the first caption on surface 2
                                    // is looked up under 300.
                                    int finalTextIndex = nPage * 100 + 100 + textIndex;
                                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, printProject.getIxritraId(), new int[]{finalTextIndex});
                                    List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                                    try {
                                        Utils.sortPageById(pages);
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                        if (page == null) {
                                            continue;
                                        }
                                        try {
                                            // Only CAPTION pages become text elements. Pages of
                                            // any other type stored under the same key are
                                            // ignored.
                                            if (page.getPageType() != CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                continue;
                                            }
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                            try {
                                                if (IxriTraUiEngine.getInstance().isWhiteText(bgRGB)) {
                                                    // -1 is the ARGB int for opaque white, the same
                                                    // value as Color.WHITE.
                                                    page.setTextColor(-1);
                                                }
                                            } catch (Throwable t) {
                                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                                t.printStackTrace();
                                            }
                                            textElementList.add(page);
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                        }
                                    }
                                    // No stored caption: build one from the template text.
                                    if (textElementList.size() <= 0 && asset.getSource() != null && asset.getSource().getText() != null) {
                                        // The fallback caption is built in memory with id 0 and is
                                        // not looked up again. It is added only when the asset has
                                        // a target to place it in.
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
                                        // Text color is set in three steps: black first, then the
                                        // template font color (the cover font on surface 0,
                                        // otherwise the page font), then white when the background
                                        // needs it. The white check runs last, so it overrides the
                                        // template color.
                                        page.setTextColor(Color.BLACK);
                                        try {
                                            if (nPage == 0 && templateResponse.getCover() != null
                                                    && templateResponse.getCover().getFont() != null
                                                    && templateResponse.getCover().getFont().getColor() != null) {
                                                page.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                            } else if (templateResponse.getPages() != null
                                                    && templateResponse.getPages().getFont() != null
                                                    && templateResponse.getPages().getFont().getColor() != null) {
                                                page.setTextColor(Color.parseColor(templateResponse.getPages().getFont().getColor()));
                                            }
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                        }
                                        try {
                                            if (IxriTraUiEngine.getInstance().isWhiteText(bgRGB)) {
                                                page.setTextColor(-1);
                                            }
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                        }
                                        if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                            // Orientation 3 turns the caption by 180 degrees. Any
                                            // other non-null value leaves the rotation unset, and
                                            // a null orientation sets it to "0".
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
                                    // Only the first caption found, after sorting by id, is
                                    // rendered for this text asset.
                                    if (textElementList.size() > 0) {
                                        Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
                                        try {
                                            if (asset.getAlign() != null) {
                                                if (asset.getAlign().equalsIgnoreCase("left")) {
                                                    // ALIGN_NORMAL follows the text direction, so "left"
                                                    // and "right" are swapped when ivBack is laid out
                                                    // right-to-left. A missing or unrecognised align
                                                    // value keeps the text centred.
                                                    alignment = ViewUtils.isLayoutRtl(ivBack) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                                                } else if (asset.getAlign().equalsIgnoreCase("right")) {
                                                    alignment = ViewUtils.isLayoutRtl(ivBack) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
                                                } else if (asset.getAlign().equalsIgnoreCase("natural")) {
                                                    alignment = Layout.Alignment.ALIGN_NORMAL;
                                                }
                                            }
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                        // The caption number passed on is 1-based. The file path
                                        // is read from the page only after this call has run.
                                        prepareTextElements(textElementList.get(0), cartItem, nPage, textIndex + 1, isCover, alignment);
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
                                } else if (asset.getType().equalsIgnoreCase("QR")) {
                                    try {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_QR asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    File qrFile = new File(printProject.getQRFilePath(this, asset.getId()));
                                    // The QR image is generated once per asset id and reused from
                                    // then on. Its size comes from the asset's pixel target, and
                                    // its content is the template base address followed by
                                    // "?projectId=" and the project id.
                                    if (!qrFile.exists()) {
                                        int qrWidth = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                        int qrHeight = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                        Utils.createQRCodeFile(this, qrWidth, qrHeight,
                                                asset.getQr().getBase() + "?projectId=" + printProject.getId(),
                                                printProject.getQRFilePath(this, asset.getId()), -1);
                                    }
                                    // This check runs again after generation, so an image that was
                                    // not created leaves the QR element out instead of pointing at
                                    // a missing file.
                                    if (qrFile.exists()) {
                                        element.setType("IMAGE");
                                        Source.AwsS3Source source = new Source.AwsS3Source();
                                        source.setFileName(qrFile.getName());
                                        source.setOriginalFile(qrFile.getAbsolutePath());
                                        // The file is registered for upload once per file name,
                                        // with its MD5. Later builds therefore add no duplicate
                                        // entries to the file info list or the file list.
                                        if (cartItem.getUploadInfoMap().get(qrFile.getName()) == null) {
                                            UploadInfo uploadInfo = new UploadInfo();
                                            uploadInfo.setFile(qrFile);
                                            FileInfo fileInfo = new FileInfo();
                                            fileInfo.setName(qrFile.getName());
                                            fileInfo.setMd5(fileToMD5(qrFile.getAbsolutePath()));
                                            cartItem.getFileInfos().add(fileInfo);
                                            cartItem.getFiles().add(qrFile.getAbsolutePath());
                                            cartItem.getUploadInfoMap().put(qrFile.getName(), uploadInfo);
                                        }
                                        source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                        source.setFlipVertical(asset.getSource().getFlipVertical());
                                        source.setOrientation(asset.getSource().getOrientation());
                                        source.setRotate(asset.getSource().getRotate());
                                        source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                        element.setSource(source);
                                        surface.getElements().add(element);
                                    }
                                } else if (asset.getType().equalsIgnoreCase("GRID")) {
                                    // With a cover, surface n shows the month at list position n -
                                    // 1. Without a cover it shows the month at position n.
                                    int yearMonthIndex = isCover ? nPage - 1 : nPage;
                                    String[] yearMonth = yearMonthList.get(yearMonthIndex).split("_");
                                    int calendarYear = Integer.valueOf(yearMonth[0]);
                                    // Calendar months are zero-based, so month "03" from the key
                                    // becomes 2 here.
                                    int calendarMonth = Integer.valueOf(yearMonth[1]) - 1;
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(calendarYear, calendarMonth, 1);
                                    // The calendar date is set to day 1 of that month, so
                                    // getActualMaximum returns the length of that month, including
                                    // 29 for a leap-year February.
                                    int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                    for (int day = 1; day <= daysInMonth; day++) {
                                        try {
                                            // Each day key is the year in four digits, then the
                                            // month and the day in two digits each, parsed as an
                                            // int. For example, month 3 day 7 gives a key ending
                                            // in "0307".
                                            String dateIndex = new DecimalFormat("0000").format(calendarYear)
                                                    + new DecimalFormat("00").format((long) (calendarMonth + 1))
                                                    + new DecimalFormat("00").format(day);
                                            List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(this, printProject.getIxritraId(), new int[]{Integer.valueOf(dateIndex)});
                                            List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID dateIndex: " + dateIndex + ", pageList.size(): " + pageList.size());
                                            try {
                                                Utils.sortPageById(pageList);
                                            } catch (Throwable t) {
                                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                                t.printStackTrace();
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
                                                } catch (Throwable t) {
                                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                                    t.printStackTrace();
                                                }
                                            }
                                            // Each caption stored for a day becomes its own
                                            // element, with the id asset_dateIndex_n where n
                                            // counts from 1. A failure on one caption or one day
                                            // is logged and skips only that caption or day.
                                            for (int i = 0; i < textElementList.size(); i++) {
                                                try {
                                                    ElementV2 dayElement = new ElementV2();
                                                    dayElement.setId(asset.getId() + "_" + dateIndex + "_" + (i + 1));
                                                    dayElement.setType("IMAGE");
                                                    dayElement.setzIndex(asset.getzIndex());
                                                    CollectionMediaDescriptorDatabase.Page.Rect layoutRect = textElementList.get(i).getLayoutRect();
                                                    dayElement.setTarget(new Rect(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom));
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
                                                    dayElement.setSource(source);
                                                    surface.getElements().add(dayElement);
                                                } catch (Throwable t) {
                                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                                    t.printStackTrace();
                                                }
                                            }
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                t.printStackTrace();
                            }
                        }
                        // The surface is added even if none of its assets produced an element.
                        surfaceList.add(surface);
                    } else {
                        // This branch is reached when the page asset list is missing or empty. No
                        // surface is added for this index.
                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", "templateResponse is null!");
                        Log.i(TAG, "prepareLayoutFileForCalendar: templateResponse is null!");
                    }
                } catch (Throwable t) {
                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                    t.printStackTrace();
                }
            }
            product.setSurfaces(surfaceList);

            // Express rotation and mirroring of each source as an EXIF orientation.
            for (SurfaceV2 surface : product.getSurfaces()) {
                for (ElementV2 element : surface.getElements()) {
                    Source source = element.getSource();
                    // Only sources that have a rotation or a flip are rewritten. Every other
                    // source keeps the orientation it was given from the template.
                    if (source != null && (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical())) {
                        source.setOrientation(1);
                        int rotate = source.getRotate();
                        // A source without rotation starts at orientation 1 and becomes 2 only
                        // when it is mirrored horizontally.
                        if (rotate == 0) {
                            if (source.isFlipHorizontal()) {
                                source.setOrientation(2);
                            }
                        } else if (rotate == 90) {
                            if (source.isFlipHorizontal()) {
                                source.setOrientation(5);
                            } else {
                                source.setOrientation(6);
                            }
                        } else if (rotate == 180) {
                            // A half turn combined with a horizontal mirror is the same as a
                            // vertical mirror. The source is therefore rewritten as orientation 4
                            // with no rotation and a vertical flip, so that its fields agree with
                            // the orientation.
                            if (source.isFlipHorizontal()) {
                                source.setOrientation(4);
                                source.setFlipHorizontal(false);
                                source.setRotate(0);
                                source.setFlipVertical(true);
                            } else {
                                source.setOrientation(3);
                            }
                        } else if (rotate == 270) {
                            if (source.isFlipHorizontal()) {
                                source.setOrientation(7);
                            } else {
                                source.setOrientation(8);
                            }
                        }
                    }
                }
            }
            try {
                product.setMetaInfo(GpsClient.getMetaInfo(this));
            } catch (Throwable t) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                t.printStackTrace();
            }
            // Gson throws on NaN or infinite floats by default. This setting writes them out
            // instead, so a degenerate rectangle cannot stop the file from being written.
            String json = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(product);
            try {
                // The file is named by book id, so each build overwrites the previous layout for
                // that book. The JSON bytes use the platform default charset, which is UTF-8 on
                // Android.
                File layoutFile = new File(getFilesDir(), "product_" + cartItem.getBookId() + ".json");
                Log.i(TAG, "prepareLayoutFileForCalendar: layout file path = " + layoutFile.getAbsolutePath());
                FileOutputStream stream = new FileOutputStream(layoutFile);
                stream.write(json.getBytes());
                stream.close();
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "layoutFile", layoutFile.getName());
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "status", "completed");
                // The layout path is recorded only after the write has succeeded. A failed write
                // keeps the old path.
                cartItem.setLayoutFilePath(layoutFile.getAbsolutePath());
            } catch (Throwable t) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                t.printStackTrace();
            }
            // The log is pushed whether or not the write succeeded.
            GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());
            Log.i(TAG, "prepareLayoutFileForCalendar-");
        } else {
            Log.i(TAG, "prepareLayoutFileForCalendar: ixriTra is null!");
        }
    }
}
