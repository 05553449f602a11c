package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.calendar.Utils;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import ai.dalridex.ixritra.story.StoryApplication;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This activity shows and edits the cover of a calendar print project. It is built from the
 * downloaded template, the selected product's cover size, and the project's print items.
 */
public class CoverEditCalActivity extends AppCompatActivity {
    private static final String TAG;
    private Product product;
    private PrintProject project;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private List<PrintItem> printItems = new ArrayList<>();
    private List<CollectionMediaDescriptorDatabase.Page> pageList = new ArrayList<>();
    private PageControllerBuilder pageControllerBuilder;
    private PageViewBuilder pageViewBuilder;
    private int surfaceWidth;
    private int surfaceHeight;

    private GetTemplateResponse templateResponse;
    private boolean isCoverPhoto = false;
    private List<String> disabledPhotoList = new ArrayList<>();

    /**
     * This builds the calendar cover preview. It scans the template's cover assets and, once the
     * frame is measured, sizes the frame to the product's cover ratio. It then turns IMAGE, PHOTO,
     * TEXT and QR assets into pages, saving some to the database, and gives them to the page
     * controller.
     */
    private void startCalendarCoverView() {
        try {
            Log.i(TAG, "startCalendarCoverView: +");

            try {

                // This pass only sets isCoverPhoto to true when the cover has a PHOTO asset of its
                // own, one with no instanceOf. Nothing here sets it back to false.
                if (templateResponse != null) {
                    if (templateResponse.getCover() != null && templateResponse.getCover().getAssets() != null &&
                            templateResponse.getCover().getAssets().size() > 0) {
                        List<Asset> assetListSort = Utils.sortAssetsByzIndex(CoverEditCalActivity.this, templateResponse.getCover().getAssets());
                        for (Asset asset : assetListSort) {
                            try {
                                // An asset with a null type throws here, and that asset is skipped
                                // by the catch.
                                if (asset.getType().equalsIgnoreCase("PHOTO") && asset.getInstanceOf() == null) {
                                    isCoverPhoto = true;
                                }
                            } catch (Throwable throwable1) {
                                throwable1.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // The build is posted to the cover frame so that it runs after a layout pass. Only
            // then do getMeasuredWidth and getMeasuredHeight report the frame's real size rather
            // than zero.
            getFrmCoverCal().post(new Runnable() {
                @Override
                public void run() {

                    pageViewBuilder = new PageViewBuilder(getFrmCoverCal());

                    pageViewBuilder.setStartPage(ArrangeCalActivity.coverPageIndex);

                    float productWidth = ProductUtils.getWidthMMForProductCover(product);
                    float productHeight = ProductUtils.getHeightMMForProductCover(product);
                    try {
                        // A cover that is not single spans two panels. The size is doubled along
                        // the product direction: ttb and btt double the height, while ltr and rtl
                        // double the width. For example, 210 x 297 mm with ltr becomes 420 x 297
                        // mm. Any other direction leaves the size unchanged.
                        if (!ProductUtils.isSingleCoverForSelectedProduct(CoverEditCalActivity.this)) {
                            if (ProductUtils.getDirectionForSelectedProduct(CoverEditCalActivity.this).equalsIgnoreCase("ttb") ||
                                    ProductUtils.getDirectionForSelectedProduct(CoverEditCalActivity.this).equalsIgnoreCase("btt")) {
                                productHeight = productHeight * 2;
                            } else if (ProductUtils.getDirectionForSelectedProduct(CoverEditCalActivity.this).equalsIgnoreCase("ltr") ||
                                    ProductUtils.getDirectionForSelectedProduct(CoverEditCalActivity.this).equalsIgnoreCase("rtl")) {
                                productWidth = productWidth * 2;
                            }
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }

                    // The ratio is short side over long side, so it is never above 1 whatever the
                    // orientation. For example, 420 x 297 mm gives 297 / 420 ≈ 0.707. The portrait
                    // and landscape branches below decide which screen side it scales.
                    float productRatio = (Math.min(productWidth, productHeight) * 1f) / (Math.max(productWidth, productHeight) * 1f);

                    // The surface size is worked out once and cached in the fields. A later call
                    // reuses it even if the frame has been resized since.
                    if (surfaceWidth == 0 || surfaceHeight == 0) {
                        Log.i(TAG, "startCalendarCoverView: getFrmCoverCal(): width: " + getFrmCoverCal().getMeasuredWidth() + ", height: "
                                + getFrmCoverCal().getMeasuredHeight() + ", productRatio: " + productRatio);

                        float productWidthRes = getFrmCoverCal().getMeasuredWidth() * 1f;
                        float productHeightRes = getFrmCoverCal().getMeasuredHeight() * 1f;
                        if (productHeight > productWidth) {
                            productHeightRes = getFrmCoverCal().getMeasuredHeight() * 1f;
                            float screenRatio = (productWidthRes / productHeightRes);
                            try {
                                Log.i(TAG, "startCalendarCoverView: screenRatio: " + screenRatio + ", productRatio: " + productRatio);
                                // Portrait fit inside the frame. If the frame is narrower than the
                                // product, the width is kept and the height is reduced. Otherwise
                                // the height is kept and the width is reduced. For example, a 1080
                                // x 1500 frame has screenRatio 0.72, which is at least 0.707, so
                                // the width becomes 1500 * 0.707 ≈ 1060.
                                if (screenRatio < productRatio) {
                                    productHeightRes = productWidthRes / productRatio;
                                } else {
                                    productWidthRes = productHeightRes * productRatio;
                                }
                            } catch (Throwable th) {
                                th.printStackTrace();
                                productWidthRes = productHeightRes * productRatio;
                            }
                        } else if (productWidth > productHeight) {
                            // Landscape uses the full frame width and derives the height from the
                            // ratio alone. For example, 1080 wide at 0.707 gives a height of about
                            // 763.
                            productWidthRes = getFrmCoverCal().getMeasuredWidth() * 1f;
                            productHeightRes = productWidthRes * productRatio;
                        } else {
                            // A square product takes the frame width for both sides.
                            productHeightRes = productWidthRes;
                        }

                        // The cast truncates, so 1060.5 becomes 1060.
                        surfaceWidth = (int) productWidthRes;
                        surfaceHeight = (int) productHeightRes;
                    }

                    // The frame is sized to the computed surface, so the pages are laid out at the
                    // product's proportions.
                    getFrmCoverCal().getLayoutParams().width = surfaceWidth;
                    getFrmCoverCal().getLayoutParams().height = surfaceHeight;

                    Log.i(TAG, "startCalendarCoverView: surface width: " + getFrmCoverCal().getLayoutParams().width + ", height: " + getFrmCoverCal().getLayoutParams().height);

                    //Add a background color to the cover
                    try {
                        if (templateResponse != null) {
                            if (templateResponse.getCover() != null) {
                                if (templateResponse.getCover().getBackgroundColor() != null) {
                                    String bgColor = templateResponse.getCover().getBackgroundColor();
                                    if (bgColor != null) {
                                        // An unreadable colour string throws inside
                                        // Color.parseColor. The frame then keeps its current
                                        // background.
                                        getFrmCoverCal().setBackgroundColor(Color.parseColor(bgColor));
                                    }
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    // The controller is built for a non-book cover. Click, long-click and swap
                    // actions are off, the DPI check and add-photo button are off, and only tap on
                    // a photo stays enabled.
                    pageControllerBuilder = new PageControllerBuilder(null, productRatio, ArrangeCalActivity.coverPageIndex, pageViewBuilder);
                    pageControllerBuilder.setEnableClickImageAction(false);
                    pageControllerBuilder.setTapTapSwapMode(false);
                    pageControllerBuilder.setEnableLongClickImageAction(false);
                    pageControllerBuilder.setDisableDpiCheck(true);
                    pageControllerBuilder.setHideAddPhotoButton(true);
                    // Masks from a previous build are cleared, because they are keyed by photo
                    // position and would otherwise point at the wrong slots.
                    pageControllerBuilder.getMapPageMask().clear();
                    pageControllerBuilder.setNonBook(true);
                    pageControllerBuilder.setEnableTapPhoto(true);

                    // Both lists are cleared so that a repeated build does not show or disable the
                    // same items twice.
                    pageList.clear();

                    disabledPhotoList.clear();

                    List<Asset> coverAssets = Utils.sortAssetsByzIndex(CoverEditCalActivity.this, templateResponse.getCover().getAssets());
                    List<CollectionMediaDescriptorDatabase.Page> pagesCover = CollectionMediaDescriptorDatabase.Pages.queryAll(CoverEditCalActivity.this, project.getIxritraId(), new int[]{ArrangeCalActivity.coverPageIndex});

                    Log.i(TAG, "startCalendarCoverView: TYPE_PHOTO" + " coverPageIndex: " + ArrangeCalActivity.coverPageIndex + ", pageList.size(): " + pageList.size());

                    CollectionMediaDescriptorDatabase.ColorOption backupPageBackground = null;

                    // Cover BOOK pages that carry a background are deleted, and the background of
                    // the last one seen is kept. It is re-applied to the new photo pages below, so
                    // the rebuild keeps the background while dropping the old rows.
                    for (CollectionMediaDescriptorDatabase.Page page : pagesCover) {
                        try {
                            if (page != null) {
                                if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                                    Log.i(TAG, "startCalendarCoverView: TYPE_PHOTO > add" +
                                            " page.getId(): " + page.getId() + ", page.getPageBackground(): " + page.getPageBackground());
                                    if (page.getPageBackground() != null) {
                                        backupPageBackground = page.getPageBackground();
                                        CollectionMediaDescriptorDatabase.Pages.delete(CoverEditCalActivity.this, page.getId());
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }

                    // These are -1 until the first PHOTO or TEXT asset is met. photoIndex counts
                    // PHOTO assets in z-order, keys the mask map, and decides whether the Edit
                    // button is shown at the end.
                    int photoIndex = -1;
                    int textIndex = -1;

                    List<Asset> assetList = new ArrayList<>();
                    // The inner-page assets are only needed to resolve cover photos that are an
                    // instance of an inner-page asset.
                    if (templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                        assetList = Utils.sortAssetsByzIndex(CoverEditCalActivity.this, templateResponse.getPages().getAssets());
                    }

                    if (templateResponse != null) {
                        if (templateResponse.getCover() != null) {
                            if (templateResponse.getCover().getAssets() != null && coverAssets != null) {
                                for (Asset asset : coverAssets) {
                                    try {
                                        if (asset != null) {
                                            // IMAGE and PHOTO are matched case-sensitively, while
                                            // TEXT and QR ignore case.
                                            if (asset.getType() != null && asset.getType().equals("IMAGE")) {

                                                Log.i(TAG, "startCalendarCoverView: 1" +
                                                        " >> TYPE_IMAGE" +
                                                        " asset.getId(): " + asset.getId() + " ------------------------ ");
                                                Log.i(TAG, "startCalendarCoverView: TYPE_IMAGE" + " coverPageIndex: " + ArrangeCalActivity.coverPageIndex + ", pageList.size(): " + pageList.size());

                                                File file = null;
                                                // Only the file name of the first resized path, or
                                                // else the original path, is used. The file is
                                                // looked up in the local template folder.
                                                if (asset.getSource() != null) {
                                                    if (asset.getSource().getResized() != null && asset.getSource().getResized().size() > 0) {
                                                        String pathCover = asset.getSource().getResized().get(0);
                                                        File fileCover = new File(pathCover);
                                                        String fileName = fileCover.getName();
                                                        file = new File(TemplateUtil.getTemplateFolder(CoverEditCalActivity.this, templateResponse.getId()), fileName);

                                                    } else if (asset.getSource().getOriginal() != null) {
                                                        String pathCover = asset.getSource().getOriginal();
                                                        File fileCover = new File(pathCover);
                                                        String fileName = fileCover.getName();
                                                        file = new File(TemplateUtil.getTemplateFolder(CoverEditCalActivity.this, templateResponse.getId()), fileName);
                                                    }
                                                }

                                                // A template image that is not on disk is skipped
                                                // and does not appear on the cover.
                                                if (file != null && file.exists()) {
                                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                    page.setIxriTraId(ixriTra.getIxriTraId());
                                                    // Template image pages are only displayed and never
                                                    // inserted into the database.
                                                    page.setId(0);
                                                    page.setPageIndex(ArrangeCalActivity.coverPageIndex);
                                                    page.setRotate("" + asset.getSource().getRotate());

                                                    page.setFlip(Boolean.FALSE.toString());
                                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.IMAGE);
                                                    page.setEnable(true);
                                                    page.setFilePath(file.getAbsolutePath());
                                                    page.setSpread(1);
                                                    // The source rect covers the whole image, from 0 to
                                                    // 1 on both axes.
                                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0).setTop(0).setRight(1).setBottom(1));

                                                    Target target = asset.getTarget();
                                                    if (target != null) {
                                                        // The layout rect uses the target's relative
                                                        // coordinates, so placement scales with the surface
                                                        // size.
                                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                                                setLeft(target.getRelative().getLeft().floatValue()).
                                                                setTop(target.getRelative().getTop().floatValue()).
                                                                setRight(target.getRelative().getRight().floatValue()).
                                                                setBottom(target.getRelative().getBottom().floatValue()));

                                                        pageList.add(page);
                                                        Log.i(TAG, "startCalendarCoverView: 1 >> TYPE_IMAGE" +
                                                                " asset.getId: " + asset.getId() + ", " +
                                                                "page.getFilePath(): " + page.getFilePath() +
                                                                "");
                                                    } else {
                                                        Log.i(TAG, "startCalendarCoverView: 1 >> TYPE_IMAGE" +
                                                                " asset.getId: " + asset.getId() + ", " +
                                                                "target is null!");
                                                    }
                                                } else {
                                                    Log.i(TAG, "startCalendarCoverView: 1 >> TYPE_IMAGE" +
                                                            " asset.getId: " + asset.getId() + ", " +
                                                            "file is null!");
                                                }
                                            } else if (asset != null && asset.getType() != null && asset.getType().equals("PHOTO")) {
                                                Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                        " asset.getId(): " + asset.getId() + " ------------------------ ");
                                                photoIndex++;

                                                // By default a cover photo takes the print item at
                                                // its position among the PHOTO assets. An instanceOf
                                                // asset instead takes the print item of the asset it
                                                // refers to. If that lookup throws, the position is
                                                // used instead.
                                                int printItemIndex = photoIndex;
                                                try {
                                                    if (asset.getInstanceOf() != null) {
                                                        Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                " getInstanceOf" +
                                                                " asset.getInstanceOf(): " + asset.getInstanceOf());
                                                        int docIndex = Utils.getStrategyFromId(CoverEditCalActivity.this, assetList, asset.getInstanceOf());
                                                        printItemIndex = Utils.getPhotoIndexForSurface(CoverEditCalActivity.this, docIndex);
                                                        Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                " getInstanceOf" +
                                                                " printItemIndex: " + printItemIndex);
                                                    }
                                                } catch (Throwable throwable) {
                                                    throwable.printStackTrace();
                                                }

                                                // This needs at least printItemIndex + 1 print
                                                // items. Otherwise get throws, and the per-asset
                                                // catch drops this photo from the cover.
                                                PrintItem printItem = printItems.get(printItemIndex);

                                                if (printItem != null) {

                                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                    page.setIxriTraId(ixriTra.getIxriTraId());
                                                    page.setId(0);
                                                    page.setPageIndex(ArrangeCalActivity.coverPageIndex);

                                                    page.setRotate("" + printItem.getRotation());

                                                    // When the source orientation is 3, 180 is added to
                                                    // the print item rotation and wrapped at 360. For
                                                    // example, 90 becomes 270, and 270 becomes (450 %
                                                    // 360) = 90. The int cast drops any fraction.
                                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null && asset.getSource().getOrientation() == 3) {
                                                        int newRotate = (int) ((printItem.getRotation() + 180) % 360);
                                                        page.setRotate("" + newRotate);

                                                        Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                " asset.getId(): " + asset.getId() + ", printItem.getRotation(): " + printItem.getRotation() + ", newRotate: " + newRotate);
                                                    }

                                                    page.setFlip(printItem.isFlip() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.BOOK);
                                                    page.setEnable(true);
                                                    page.setFilePath(printItem.getPath());
                                                    page.setFilter(printItem.getFilterName());
                                                    page.setSpread(1);
                                                    // The crop of the print item becomes the visible
                                                    // part of the photo.
                                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(printItem.getCropRect().left).
                                                            setTop(printItem.getCropRect().top).
                                                            setRight(printItem.getCropRect().right).
                                                            setBottom(printItem.getCropRect().bottom));

                                                    // Every new photo page gets the same kept
                                                    // background, whichever deleted page it came from.
                                                    if (backupPageBackground != null) {
                                                        try {
                                                            page.setPageBackground(backupPageBackground);
                                                            Log.i(TAG, "onBindViewHolder: >> TYPE_PHOTO" +
                                                                    " backupPageBackground: " + backupPageBackground);
                                                        } catch (Throwable th) {
                                                            th.printStackTrace();
                                                        }
                                                    }

                                                    Target target = asset.getTarget();
                                                    if (target != null) {
                                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                                                setLeft(target.getRelative().getLeft().floatValue()).
                                                                setTop(target.getRelative().getTop().floatValue()).
                                                                setRight(target.getRelative().getRight().floatValue()).
                                                                setBottom(target.getRelative().getBottom().floatValue()));

                                                        pageList.add(page);

                                                        // Pages that mirror another asset are only shown.
                                                        // Their own photo pages are written to the database,
                                                        // with id 0 handed to insertOrUpdate.
                                                        if (asset.getInstanceOf() != null) {
                                                            Log.i(TAG, "startCalendarCoverView: TYPE_PHOTO" +
                                                                    " asset.getId: " + asset.getId() +
                                                                    ", no need to save!");
                                                        } else {
                                                            CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(CoverEditCalActivity.this, page);
                                                            Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                    " insertOrUpdate" +
                                                                    " asset.getId: " + asset.getId() + ", " +
                                                                    "page.getFilePath(): " + page.getFilePath() +
                                                                    "");
                                                        }
                                                        if (target.getMask() != null && target.getMask().getSource() != null) {
                                                            Log.i(TAG, "startCalendarCoverView: 2 " + "mask: +");
                                                            String strMask = target.getMask().getSource();
                                                            File fileMarkCover = new File(strMask);
                                                            String fileNameMask = fileMarkCover.getName();
                                                            Log.i(TAG, "startCalendarCoverView: 2 mask target.getMask().getSource(): " + target.getMask().getSource() +
                                                                    ", folder: " + TemplateUtil.getTemplateFolder(CoverEditCalActivity.this, templateResponse.getId()) +
                                                                    ", fileName: " + fileNameMask);
                                                            File fileMask = new File(TemplateUtil.getTemplateFolder(CoverEditCalActivity.this, templateResponse.getId()), fileNameMask);
                                                            if (fileMask.exists()) {
                                                                // The mask is keyed by photoIndex, which is the
                                                                // PHOTO asset order, not by printItemIndex. Only the
                                                                // mask file name is kept, and it is looked up in the
                                                                // local template folder.
                                                                pageControllerBuilder.getMapPageMask().put("" + photoIndex, fileMask.getAbsolutePath());
                                                                Log.i(TAG, "startCalendarCoverView: 2 " +
                                                                        "mask: fileMask.getAbsolutePath(): " + fileMask.getAbsolutePath());
                                                            } else {
                                                                Log.i(TAG, "startCalendarCoverView: 2 " +
                                                                        "mask: fileMask is not exist!");
                                                            }

                                                        } else {
                                                            Log.i(TAG, "startCalendarCoverView: 2 " +
                                                                    "mask: asset.getTarget().getMask() is null!");
                                                        }

                                                    } else {
                                                        Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                                " asset.getId: " + asset.getId() + ", " +
                                                                "target is null!");
                                                    }

                                                    try {
                                                        // Disabled photos are recorded by file path. If two
                                                        // slots share a path, that path is added twice.
                                                        if (asset.getDisabled() != null && asset.getDisabled().booleanValue()) {
                                                            disabledPhotoList.add(page.getFilePath());
                                                        }
                                                    } catch (Throwable r) {
                                                        r.printStackTrace();
                                                    }

                                                } else {
                                                    Log.i(TAG, "startCalendarCoverView: 2 >> TYPE_PHOTO" +
                                                            " asset.getId: " + asset.getId() + ", " +
                                                            "file is null!");
                                                }
                                            } else if (asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("TEXT")) {
                                                // The nth TEXT asset, counting from 0, keeps its
                                                // caption at page index n + 1. Existing CAPTION rows
                                                // there are reused, and a new one is created only
                                                // when none is found.
                                                textIndex++;
                                                List<CollectionMediaDescriptorDatabase.Page> pagesForText = CollectionMediaDescriptorDatabase.Pages.queryAll(CoverEditCalActivity.this, project.getIxritraId(),
                                                        new int[]{textIndex+1});

                                                List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<CollectionMediaDescriptorDatabase.Page>();
                                                Log.i(TAG, "startCalendarCoverView: TYPE_TEXT (textIndex+1): " + (textIndex+1) +
                                                        ", pagesForText.size(): " + pagesForText.size());

                                                try {
                                                    // Sorting by id makes the first caption, the one
                                                    // reused below, a stable choice when several rows
                                                    // exist.
                                                    Utils.sortPageById(pagesForText);
                                                } catch (Throwable th) {
                                                    th.printStackTrace();
                                                }

                                                for (CollectionMediaDescriptorDatabase.Page pageText : pagesForText) {
                                                    try {
                                                        if (pageText == null) {
                                                            continue;
                                                        }

                                                        if (pageText.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                            Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" + " page.getId(): " + pageText.getId() + ", page.getText(): " +
                                                                    pageText.getText());
                                                            textElementList.add(pageText);
                                                        }
                                                    } catch (Throwable r) {
                                                        r.printStackTrace();
                                                    }
                                                }

                                                Log.i(TAG, "startCalendarCoverView: TYPE_TEXT textElementList.size: " + textElementList.size() + ", textIndex: " + textIndex);

                                                // No saved caption exists yet, so one is seeded from
                                                // the template text, or an empty string if the
                                                // template has none.
                                                if (textElementList.size() <= 0) {
                                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                    page.setIxriTraId(ixriTra.getIxriTraId());
                                                    page.setId(0);
                                                    page.setPageIndex(textIndex+1);
                                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);

                                                    if (asset.getSource() != null && asset.getSource().getText() != null) {
                                                        page.setText(asset.getSource().getText());
                                                    } else {
                                                        page.setText("");
                                                    }
                                                    Log.i(TAG, "startCalendarCoverView: TYPE_TEXT (textIndex+1): " + (textIndex+1) +
                                                            ", text: " + page.getText());

                                                    if (templateResponse != null && templateResponse.getCover() != null &&
                                                            templateResponse.getCover().getFont() != null && templateResponse.getCover().getFont().getColor() != null) {
                                                        // Color.parseColor throws on a string it cannot
                                                        // read. The per-asset catch then drops this caption
                                                        // entirely.
                                                        page.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                                    } else {
                                                        page.setTextColor(Color.WHITE);
                                                    }

                                                    // Orientation 3 turns the caption by 180. Any other
                                                    // non-null orientation leaves the rotation unset,
                                                    // and a null orientation sets it to 0.
                                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                                        Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" +
                                                                " asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                                        if (asset.getSource().getOrientation() == 3) {
                                                            page.setRotate("180");
                                                        }
                                                    } else {
                                                        Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" +
                                                                " asset.getSource().getOrientation() is null!");
                                                        page.setRotate("0");
                                                    }

                                                    page.setEnable(true);
                                                    page.setSpread(1);
                                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0).setTop(0).setRight(1).setBottom(1));

                                                    Target targetElement = asset.getTarget();

                                                    Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" +
                                                            " textElement asset.getTarget(): " + asset.getTarget());

                                                    if (targetElement != null) {
                                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                                                setLeft(targetElement.getRelative().getLeft().floatValue()).
                                                                setTop(targetElement.getRelative().getTop().floatValue()).
                                                                setRight(targetElement.getRelative().getRight().floatValue()).
                                                                setBottom(targetElement.getRelative().getBottom().floatValue()));

                                                        pageList.add(page);
                                                        // Saving the caption lets the next run find it by
                                                        // page index and reuse it. Without a target, nothing
                                                        // is saved, so a new caption is seeded again next
                                                        // time.
                                                        CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(CoverEditCalActivity.this, page);
                                                        Log.i(TAG, "startCalendarCoverView: TYPE_TEXT page.getId(): " + page.getId() + ", text: " + page.getText());
                                                    }
                                                } else {
                                                    Log.i(TAG, "startCalendarCoverView: TYPE_TEXT" +
                                                            " (textIndex+1): " + (textIndex+1) + ", " +
                                                            "textElementList text: " + textElementList.get(0).getText());
                                                    // Only the first saved caption, by id, is shown. Any
                                                    // further CAPTION rows at this index are ignored.
                                                    pageList.add(textElementList.get(0));
                                                }
                                            } else if (asset != null && asset.getType() != null && asset.getType().equalsIgnoreCase("QR")) {
                                                Log.i(TAG, "startCalendarCoverView: TYPE_QR +");
                                                // The QR bitmap size comes from the pixel target.
                                                // For example, left 100 and right 400 give a width
                                                // of 300.
                                                int width = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                                int height = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                                Log.i(TAG, "startCalendarCoverView: TYPE_QR asset.getQr(): " + asset.getQr());
                                                // The project id is appended as the first query
                                                // parameter, so the base is expected to carry no
                                                // query of its own.
                                                String qrUrl = asset.getQr().getBase() + "?projectId=" + project.getId();
                                                String qrFilePath = project.getQRFilePath(CoverEditCalActivity.this, asset.getId());

                                                // The QR file is written again on every build, so a
                                                // changed project id or base is picked up.
                                                Utils.createQRCodeFile(CoverEditCalActivity.this, width, height, qrUrl, qrFilePath, Color.WHITE);
                                                File qrFile = new File(qrFilePath);

                                                // The file is checked rather than relying on the
                                                // call's result. A missing file leaves the QR off
                                                // the cover.
                                                if (qrFile.exists()) {

                                                    // QR pages get no photo book id and are never
                                                    // inserted. They exist only in the displayed list.
                                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                                    page.setId(0);
                                                    page.setPageIndex(ArrangeCalActivity.coverPageIndex);

                                                    page.setRotate("" + 0);
                                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null && asset.getSource().getOrientation() == 3) {
                                                        page.setRotate("" + 180);
                                                    }

                                                    page.setFlip(Boolean.FALSE.toString());
                                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.IMAGE);
                                                    page.setEnable(true);
                                                    page.setFilePath(qrFile.getAbsolutePath());
                                                    page.setSpread(1);
                                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect().setLeft(0).setTop(0).setRight(1).setBottom(1));

                                                    Target target = asset.getTarget();
                                                    if (target != null) {
                                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect().
                                                                setLeft(target.getRelative().getLeft().floatValue()).
                                                                setTop(target.getRelative().getTop().floatValue()).
                                                                setRight(target.getRelative().getRight().floatValue()).
                                                                setBottom(target.getRelative().getBottom().floatValue()));

                                                        pageList.add(page);
                                                    } else {
                                                        Log.i(TAG, "startCalendarCoverView: >> TYPE_QR" +
                                                                " asset.getId: " + asset.getId() + ", " +
                                                                "target is null!");
                                                    }
                                                } else {
                                                    Log.i(TAG, "startCalendarCoverView: >> TYPE_QR" +
                                                            " asset.getId: " + asset.getId() + ", " +
                                                            "file is null!");
                                                }

                                            }
                                        }

                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    Log.i(TAG, "startCalendarCoverView: pageList.size: " + pageList.size());

                    try {
                        // The page background is reset before the images are added, so the images
                        // are drawn over it.
                        IxriTraUiEngine.getInstance().setPageBackground(CoverEditCalActivity.this, ArrangeCalActivity.coverPageIndex, pageViewBuilder, false, null);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    // All pages are handed over in one call, after every asset has been processed.
                    pageControllerBuilder.addImages(pageList, false);

                    // The application-wide caption list is replaced only when the controller
                    // produced captions. Otherwise it is left as it was.
                    if (pageControllerBuilder.getCaptionList() != null && pageControllerBuilder.getCaptionList().size() > 0) {
                        ((StoryApplication) getApplication()).getCaptionList().clear();
                        ((StoryApplication) getApplication()).getCaptionList().addAll(pageControllerBuilder.getCaptionList());
                        addTextWatcher();
                    }

                    // The Edit button shows whenever the template has a PHOTO asset, even if its
                    // page was skipped.
                    if (photoIndex < 0) {
                        getButtonEdit().setVisibility(View.GONE);
                    } else {
                        getButtonEdit().setVisibility(View.VISIBLE);
                    }

                }
            });
        } catch (Throwable throwable) {
            // This catch covers only the cover scan and the post call. The Runnable runs later on
            // the UI thread, so anything it throws outside its own try blocks is not caught here.
            throwable.printStackTrace();
        }
    }

}
