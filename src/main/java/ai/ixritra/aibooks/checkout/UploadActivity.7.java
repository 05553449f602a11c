package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.view.CircularProgressBar;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.utils.GpsLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UploadActivity extends AppCompatActivity {
    private static final String TAG;

    private ConstraintLayout frmUploadProgress;
    private ConstraintLayout frmConfirmation;
    private CircularProgressBar progressBar;

    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();

    private String orderId;

    private void prepareLayoutFileForBooks(ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "prepareLayoutFileForBooks: ");
        PrintProject printProject = shoppingCartItem.getPrintProject();
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
        shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "status", "started");
        GpsLogger gpsLogger = new GpsLogger();
        // The engine singleton gets a fresh logger on each call, and its log is pushed below under
        // the "_upload_createCoverSurface" key.
        IxriTraUiEngine.getInstance().setGpsLogger(gpsLogger);
        // With no matching photo book, only the "started" line is appended. No file is written and
        // no log is pushed.
        if (ixriTra != null) {
            int coverType = CoverLayoutEngine.getCoverType(ixriTra.getCoverTemplate());
            CoverLayoutEngine.setCoverType(coverType);
            Log.i(TAG, "prepareLayoutFileForBooks: CoverTemplate = " + ixriTra.getCoverTemplate());
            int dpi;
            float coverWidth = 0;
            float coverHeight = 0;
            float coverSpine = 0;
            Rect coverBleed;
            double pageWidth = 0;
            double pageHeight = 0;
            double spreadWidth = 0;
            double spreadHeight = 0;
            Rect spreadBleed;
            Rect pageBleed;

            String json = null;

            // Any failure in this block before serialization leaves json null, so no layout file
            // is written and the item's layout file path is not set.
            try {
                dpi = printProject.getProduct().getSpecifications().getBase().getDpi();

                // Millimetres become pixels as mm * dpi / 25.4, rounded. For example, 210 mm at
                // 300 dpi gives 2480.3, which rounds to 2480.
                coverWidth = Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getWidth() * dpi / 25.4f);
                coverHeight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getHeight() * dpi / 25.4f);

                // A failure while resolving the spine width leaves the spine at 0 and carries on
                try {
                    int spineCount = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().size();
                    if (spineCount > 0) {
                        // The spine lookup uses the book's page count minus one.
                        int coverPages = ixriTra.getNumberOfPages() - 1;
                        double spineMM = 0;
                        // Below the first band's lower limit, the first band's width is used.
                        // Above the last band's upper limit, the last band's width is used.
                        // Otherwise the bands are scanned for one containing coverPages. If that
                        // count falls in a gap between bands, spineMM stays 0.
                        if (coverPages < printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getLowerLimit()) {
                            spineMM = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getWidth();
                        } else if (coverPages > printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineCount - 1).getUpperLimit()) {
                            spineMM = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineCount - 1).getWidth();
                        } else {
                            for (int i = 0; i < spineCount; i++) {
                                int minPages = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getLowerLimit();
                                int maxPages = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getUpperLimit();
                                if (coverPages >= minPages && coverPages <= maxPages) {
                                    spineMM = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getWidth();
                                    break;
                                }
                            }
                        }
                        // Unlike the other sizes, the spine is not rounded. For example, 12.7 mm
                        // at 300 dpi gives 150.0.
                        coverSpine = (float) (spineMM * dpi / 25.4f);
                    }
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                coverBleed = new Rect(
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getLeft() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getTop() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getRight() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getBottom() * dpi / 25.4f));

                spreadWidth = Math.round(ProductUtils.getWidthMMForProduct(printProject.getProduct()) * dpi / 25.4f);
                spreadHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct()) * dpi / 25.4f);
                // This uses the first surface's bleed. An empty surface list throws here and falls
                // to the outer catch.
                spreadBleed = new Rect(
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f));

                // A page is half a spread and the same height. For example, a spreadWidth of 4961
                // gives 2480.5, which the int cast in createJson truncates to 2480.
                pageWidth = spreadWidth / 2;
                pageHeight = spreadHeight;
                // The page bleed is built from the same first-surface values as the spread bleed.
                pageBleed = new Rect(
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f));

                try {
                    Log.i(TAG, "prepareLayoutFileForBooks: dpi: " + dpi
                            + ", coverWidth: " + coverWidth
                            + ", coverHeight: " + coverHeight
                            + ", coverSpine: " + coverSpine
                            + ", coverBleed: (" + coverBleed.getLeft() + ", " + coverBleed.getTop() + ", " + coverBleed.getRight() + ", " + coverBleed.getBottom() + ")"
                            + ", pageWidth: " + pageWidth
                            + ", pageHeight: " + pageHeight
                            + ", pageBleed: (" + pageBleed.getLeft() + ", " + pageBleed.getTop() + ", " + pageBleed.getRight() + ", " + pageBleed.getBottom() + ")"
                            + ", spreadWidth: " + spreadWidth
                            + ", spreadHeight: " + spreadHeight
                            + ", spreadBleed: (" + spreadBleed.getLeft() + ", " + spreadBleed.getTop() + ", " + spreadBleed.getRight() + ", " + spreadBleed.getBottom() + ")"
                    );
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                // Each engine setup step below has its own catch, so a failure is logged on the
                // item and the remaining steps still run.
                try {
                    IxriTraUiEngine.getInstance().updateGpsCoverSize(5532.0f, 2676.0f, coverWidth, coverHeight, coverSpine, 0.0f, 0.0f, 0, 0.0f, 0.0f, coverBleed);
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                try {
                    IxriTraUiEngine.getInstance().updateDownloadAssetName("coverElement1.png");
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                try {
                    IxriTraUiEngine.getInstance().setLocalTargetFromJSON(true);
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }


                try {
                    IxriTraUiEngine.getInstance().setCoverBackgroundColor(TemplateUtil.getCoverBackgroundColor(this, ixriTra.getCoverTemplate()));
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                try {
                    IxriTraUiEngine.getInstance().setCoverFolderKey(TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate()).getFolderKey());
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                try {
                    if (TemplateUtil.isNotTextPrintableCover(this, ixriTra.getCoverTemplate())) {
                        IxriTraUiEngine.getInstance().setCoverElementType(Element.Type.UNSAFE);
                    } else {
                        IxriTraUiEngine.getInstance().setCoverElementType(Element.Type.IMAGE);
                    }
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                // If the lookup fails, the book is laid out as left-to-right.
                boolean isRTL = false;
                try {
                    isRTL = ProductUtils.isRTLBook(printProject.getProduct());
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                Map<String, Rect> targetRectMap = new HashMap<>();

                // The map reaches the engine only if all five lookups succeed. One failure skips
                // the update entirely.
                try {
                    targetRectMap.put("title1", TemplateUtil.getTargetRectById(this, ixriTra, "title1", isRTL));
                    targetRectMap.put("subtitle1", TemplateUtil.getTargetRectById(this, ixriTra, "subtitle1", isRTL));
                    targetRectMap.put("spine1", TemplateUtil.getTargetRectById(this, ixriTra, "spine1", isRTL));
                    targetRectMap.put("photo1", TemplateUtil.getTargetRectById(this, ixriTra, "photo1", isRTL));
                    // The cover element rect is always looked up as non-RTL.
                    targetRectMap.put("coverElement1", TemplateUtil.getTargetRectById(this, ixriTra, "coverElement1", false));

                    IxriTraUiEngine.getInstance().updateMapCoverTargetRect(targetRectMap);
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }



                Product product = IxriTraUiEngine.getInstance().createJson(
                        this.getApplicationContext(),
                        ixriTra,
                        shoppingCartItem.getBookId(),
                        String.valueOf(orderId),
                        (int) pageWidth,
                        (int) pageHeight,
                        pageBleed,
                        (int) spreadWidth,
                        (int) spreadHeight,
                        spreadBleed,
                        2.0999999f,
                        isRTL,
                        TemplateUtil.getMapPageBgElementList(this.getApplicationContext(), ixriTra),
                        false);

                // serializeSpecialFloatingPointValues lets NaN and Infinity be written out instead
                // of making Gson throw.
                Gson gson = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
                json = gson.toJson(product);
            } catch (Throwable t) {
                shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                t.printStackTrace();
            }

            try {
                if (json != null) {
                    File homeDirectory = getFilesDir();
                    // There is one file per book id, and rerunning for the same book overwrites
                    // it.
                    File file = new File(homeDirectory, "product_" + shoppingCartItem.getBookId() + ".json");
                    Log.i(TAG, "prepareLayoutFileForBooks: layout file path = " + file.getAbsolutePath());
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(json.getBytes());
                    fileOutputStream.close();


                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "layoutFile", file.getName());
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "status", "completed");

                    // The path is recorded only after the write succeeds, so a set path means the
                    // file was written.
                    shoppingCartItem.setLayoutFilePath(file.getAbsolutePath());
                } else {
                    Log.i(TAG, "prepareLayoutFileForBooks: something wrong! json is null! ");
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", "JSON is null!");
                }
            } catch (Throwable t) {
                shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                t.printStackTrace();
            }

            GPSManager gpsManager = GPSManager.getInstance();
            // Log push failures are swallowed so that they cannot affect the upload.
            try {
                gpsManager.pushLog(shoppingCartItem.getBookId() + "_upload_prepareLayoutFileForBooks", shoppingCartItem.getLog());
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                gpsManager.pushLog(shoppingCartItem.getBookId() + "_upload_createCoverSurface", gpsLogger.getLog());
            } catch (Throwable t) {
                t.printStackTrace();
            }

            Log.i(TAG, "prepareLayoutFileForBooks-");
        }
    }

    /**
     * This tallies completed uploads across all cart items, registers each item whose uploads are
     * all complete, and updates the progress bar or shows the confirmation panel.
     */
    public void checkUploadProgress() {
        Log.i(TAG, "checkUploadProgress+");
        int uploadCount = 0;
        int totalCount = 0;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            int t = shoppingCartItem.getUploadInfoMap().size();
            int c = 0;
            Set<String> keys = shoppingCartItem.getUploadInfoMap().keySet();
            for (String key : keys) {
                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(key);
                // A null entry counts toward the item's total but never as completed.
                if (uploadInfo != null) {
                    if (uploadInfo.isCompleted()) {
                        c++;
                        uploadCount++;
                    }
                }
            }
            totalCount += t;
            // An item with an empty upload map also counts as complete, since 0 == 0. Registration
            // runs on every call while the item stays complete, not just the first time.
            if (c == t) {
                shoppingCartItem.appendLogLine("uploadFiles", "state", "completed");
                logDeviceState("uploadFiles", shoppingCartItem);
                registerLayout(shoppingCartItem);
            } else {
                // Progress is logged every 5 completed files when there are under 50, else every
                // tenth of the total. For example, t = 200 logs at 20, 40 and so on. Repeated
                // calls with the same c log again.
                int log_flag = (t < 50) ? 5 : (t / 10);
                if (c > 0 && (c % log_flag) == 0) {
                    shoppingCartItem.appendLogLine("uploadFiles", "progress", c + "/" + t);
                    logDeviceState("getFileList", shoppingCartItem);
                    GPSManager.getInstance().pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());
                }
            }
        }
        Log.i(TAG, "checkUploadProgress: progress = uploadCount = " + uploadCount + " totalCount = " + totalCount);
        if (!allUploadsCompleted()) {
            // The progress fraction is between 0 and 1. For example, 30 of 120 gives 0.25. A
            // totalCount of 0 yields NaN rather than throwing, because this is float division.
            float progress = (1.0f * (uploadCount * 1.0f / totalCount));
            progressBar.setProgress(progress);
            progressBar.invalidate();
        } else {
            // Once every upload is done, the progress panel is swapped for the confirmation panel.
            frmUploadProgress.setVisibility(View.GONE);
            frmConfirmation.setVisibility(View.VISIBLE);
        }
    }
}
