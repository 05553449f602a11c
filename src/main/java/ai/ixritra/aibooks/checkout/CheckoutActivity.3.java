package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.GsonBuilder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.utils.GpsLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class CheckoutActivity extends AppCompatActivity{

    private static final String TAG = CheckoutActivity.class.getSimpleName();


    /**
     * Builds the layout JSON for one book item and writes it to the app's files directory. On
     * success it records the file path on the item. If the photo book is not found, only the
     * "started" log line is added and no file or log is pushed.
     */
    private void prepareLayoutFileForBooks(final ShoppingCartItem bookItem) {
        Log.i(TAG, "prepareLayoutFileForBooks: ");
        final PrintProject printProject = bookItem.getPrintProject();
        CollectionMediaDescriptorDatabase.IxriTra book = CollectionMediaDescriptorDatabase.PhotoBooks.query(CheckoutActivity.this, printProject.getIxritraId());
        bookItem.appendLogLine("prepareLayoutFileForBooks", "status", "started");

        // set logger for GPS logs collector
        GpsLogger gpsLogger = new GpsLogger();
        // The same logger is pushed at the end as the cover-surface log, so it has to be set on
        // the shared engine before any of the engine calls below.
        IxriTraUiEngine.getInstance().setGpsLogger(gpsLogger);
        if (book != null) {

            // The cover type is static engine state. It must be set for this book before the cover
            // sizes and targets are pushed.
            CoverLayoutEngine.setCoverType(CoverLayoutEngine.getCoverType(book.getCoverTemplate()));
            Log.i(TAG, "prepareLayoutFileForBooks: CoverTemplate = " + book.getCoverTemplate());
            String json = null;
            try {
                int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
                // Millimetres are converted to pixels at the product dpi, with 25.4 mm per inch.
                // For example, 303 mm at 300 dpi is 303 * 300 / 25.4 = 3578.7, which rounds to
                // 3579.
                float coverWidth = Math.round((double) printProject.getProduct().getSpecifications().getDimensions().getCover().getWidth() * dpi / (double) 25.4f);
                float coverHeight = Math.round((double) printProject.getProduct().getSpecifications().getDimensions().getCover().getHeight() * dpi / (double) 25.4f);
                // The spine stays 0 when the product has no spines, when no range contains the
                // page count, or when the lookup throws.
                float coverSpine = 0;
                int spinesCount = 0;
                try {
                    spinesCount = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().size();
                    if (spinesCount > 0) {
                        // The page count minus one is what gets matched against the spine limits.
                        int totalPageCount = book.getNumberOfPages() - 1;
                        double spineWidth;
                        // Below the first range's lower limit the first width is used, and above
                        // the last range's upper limit the last width is used. Otherwise the first
                        // range whose inclusive limits contain the count is used. For example, a 5
                        // mm spine at 300 dpi gives 59.06 px. Unlike the cover size, this value is
                        // not rounded.
                        if (totalPageCount < printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getLowerLimit()) {
                            spineWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getWidth();
                            coverSpine = (float) (spineWidth * dpi / (double) 25.4f);
                        } else if (totalPageCount > printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spinesCount - 1).getUpperLimit()) {
                            spineWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spinesCount - 1).getWidth();
                            coverSpine = (float) (spineWidth * dpi / (double) 25.4f);
                        } else {
                            for (int i = 0; i < spinesCount; i++) {
                                int lower = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getLowerLimit();
                                int upper = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getUpperLimit();
                                if (totalPageCount >= lower && totalPageCount <= upper) {
                                    spineWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getWidth();
                                    coverSpine = (float) (spineWidth * dpi / (double) 25.4f);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                float coverSpineHeight = 0;
                Rect coverBleed = new Rect(
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getLeft() * dpi / 25.4f),
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getTop() * dpi / 25.4f),
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getRight() * dpi / 25.4f),
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getBottom() * dpi / 25.4f)
                );
                // The product width is rounded to pixels first and then halved, so a page can end
                // in .5. For example, 420 mm at 300 dpi is 4961 px, giving a 2480.5 px page. The
                // spread width below then restores 4961.
                double pageWidth = Math.round((float) ProductUtils.getWidthMMForProduct(printProject.getProduct()) * dpi / 25.4f) / 2d;
                double pageHeight = Math.round((float) ProductUtils.getHeightMMForProduct(printProject.getProduct()) * dpi / 25.4f);
                Rect pageBleed = new Rect(
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f)
                );

                // a spread is two pages wide and one page high
                double spreadWidth = pageWidth * 2d;
                // This uses the same first-surface bleed as the page bleed.
                Rect spreadBleed = new Rect(
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                        Math.round((float) printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f)
                );

                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("prepareLayoutFileForBooks: ");
                    sb.append("dpi: ");
                    sb.append(dpi);

                    sb.append(", coverWidth: ");
                    sb.append(coverWidth);

                    sb.append(", coverHeight: ");
                    sb.append(coverHeight);

                    sb.append(", coverSpine: ");
                    sb.append(coverSpine);

                    sb.append(", coverBleed: (");
                    sb.append(coverBleed.getLeft());
                    sb.append(", ");
                    sb.append(coverBleed.getTop());
                    sb.append(", ");
                    sb.append(coverBleed.getRight());
                    sb.append(", ");
                    sb.append(coverBleed.getBottom());
                    sb.append(")");

                    sb.append(", pageWidth: ");
                    sb.append(pageWidth);

                    sb.append(", pageHeight: ");
                    sb.append(pageHeight);

                    sb.append(", pageBleed: (");
                    sb.append(pageBleed.getLeft());
                    sb.append(", ");
                    sb.append(pageBleed.getTop());
                    sb.append(", ");
                    sb.append(pageBleed.getRight());
                    sb.append(", ");
                    sb.append(pageBleed.getBottom());
                    sb.append(")");

                    sb.append(", spreadWidth: ");
                    sb.append(spreadWidth);

                    sb.append(", spreadHeight: ");
                    sb.append(pageHeight);

                    sb.append(", spreadBleed: (");
                    sb.append(spreadBleed.getLeft());
                    sb.append(", ");
                    sb.append(spreadBleed.getTop());
                    sb.append(", ");
                    sb.append(spreadBleed.getRight());
                    sb.append(", ");
                    sb.append(spreadBleed.getBottom());
                    sb.append(")");
                    Log.i(TAG, sb.toString());
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                // Each engine setter below has its own catch, so one failure is logged on the item
                // and the remaining steps still run.
                try {
                    // update size of cover
                    IxriTraUiEngine.getInstance().updateGpsCoverSize(
                            5532.000000f,
                            2676.000000f,
                            coverWidth,
                            coverHeight,
                            coverSpine,
                            0,
                            coverSpineHeight,
                            0,
                            0,
                            0,
                            coverBleed);
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }
                try {
                    IxriTraUiEngine.getInstance().updateDownloadAssetName("coverElement1.png");
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                try {
                    // set json source
                    IxriTraUiEngine.getInstance().setLocalTargetFromJSON(true);
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                try {
                    //set cover background color
                    IxriTraUiEngine.getInstance().setCoverBackgroundColor(TemplateUtil.getCoverBackgroundColor(CheckoutActivity.this, book.getCoverTemplate()));
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                // This throws if the cover template is not in the cache. The catch leaves the
                // folder key unset and continues.
                try {
                    //set cover folder key
                    IxriTraUiEngine.getInstance().setCoverFolderKey(TemplateManager.getTemplateFromCache(CheckoutActivity.this, book.getCoverTemplate()).getFolderKey());
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                try {
                    // set the element type of the cover, unsafe or image
                    if (TemplateUtil.isNotTextPrintableCover(CheckoutActivity.this, book.getCoverTemplate())) {
                        IxriTraUiEngine.getInstance().setCoverElementType(Element.Type.UNSAFE);
                    } else
                        IxriTraUiEngine.getInstance().setCoverElementType(Element.Type.IMAGE);
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }


                // If the direction lookup fails, the book is laid out left to right.
                boolean isRtl = false;
                try {
                    isRtl = ProductUtils.isRTLBook(printProject.getProduct());
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                try {
                    Map<String, Rect> targetRectMap = new HashMap<>();
                    targetRectMap.put("title1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "title1", isRtl));
                    targetRectMap.put("subtitle1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "subtitle1", isRtl));
                    targetRectMap.put("spine1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "spine1", isRtl));
                    targetRectMap.put("photo1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "photo1", isRtl));
                    // The cover element target is always requested with right-to-left off, unlike
                    // the other cover targets.
                    targetRectMap.put("coverElement1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "coverElement1", false));
                    IxriTraUiEngine.getInstance().updateMapCoverTargetRect(targetRectMap);
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                // The page and spread sizes are passed as ints, so a half-pixel page width such as
                // 2480.5 is truncated to 2480.
                com.dranoto.v3.gps.model.Product productFromUIEngine = IxriTraUiEngine.getInstance().createJson(getApplicationContext(),
                        book, bookItem.getBookId(), String.valueOf(getStoryApplication().getOrderId()),
                        (int) pageWidth, (int) pageHeight, pageBleed,
                        (int) spreadWidth, (int) pageHeight, spreadBleed, 2.1f,isRtl,
                        TemplateUtil.getMapPageBgElementList(getApplicationContext(), book), false);

                // Gson writes NaN and Infinity values instead of throwing on them.
                json = new GsonBuilder()
                        .setPrettyPrinting()
                        .serializeSpecialFloatingPointValues().create().toJson(productFromUIEngine);

            } catch (Throwable throwable) {
                bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                throwable.printStackTrace();
            }
            try {
                // write json into the file
                if (json != null) {
                    File dir = getFilesDir();
                    // There is one file per book id. FileOutputStream truncates any earlier file
                    // with the same name.
                    File layoutFile = new File(dir, "product_" + bookItem.getBookId() + ".json");
                    Log.i(TAG, "prepareLayoutFileForBooks: layout file path = " + layoutFile.getAbsolutePath());
                    FileOutputStream outputStream = new FileOutputStream(layoutFile);
                    outputStream.write(json.getBytes());
                    outputStream.close();
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "layoutFile", layoutFile.getName());
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "status", "completed");

                    // The path is set only after the write and close succeed. A failed write
                    // leaves the previous path on the item.
                    bookItem.setLayoutFilePath(layoutFile.getAbsolutePath());

                } else {
                    Log.i(TAG, "prepareLayoutFileForBooks: something wrong! json is null! ");
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", "JSON is null!");
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
            }

            // Both logs are pushed whether or not the layout file was written. Each push has its
            // own catch so one failure does not skip the other.
            GPSManager gpsManager = GPSManager.getInstance();
            // push the item log
            try {
                gpsManager.pushLog(bookItem.getBookId()+"_prepareLayoutFileForBooks", bookItem.getLog());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // push the GPS logger's log
            try {
                gpsManager.pushLog(bookItem.getBookId()+"_createCoverSurface", gpsLogger.getLog());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Log.i(TAG, "prepareLayoutFileForBooks-");
        }
    }
}
