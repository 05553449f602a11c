package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.GsonBuilder;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadActivity extends AppCompatActivity {
    private static final String TAG;

    private String orderId;

    private void prepareLayoutFileForPrints(ShoppingCartItem printJob) {
        Log.i(TAG, "prepareLayoutFileForPrints+");
        PrintProject project = printJob.getPrintProject();
        List<PrintItem> printItems = project.getPrintItems();

        printJob.appendLogLine("prepareLayoutFileForPrints", "status", "started");
        Product product = new Product(2.1f);
        product.setBookId(printJob.getBookId());
        // String.valueOf gives "null" if orderId is null.
        product.setOrderId(String.valueOf(orderId));
        product.setCoverId("no");
        product.setType(Product.Type.PHOTO_PRINT);

        int dpi = project.getProduct().getSpecifications().getBase().getDpi();
        // Millimetres to pixels: 152.4 mm at 300 dpi is 152.4 * 300 / 25.4 = 1800 px.
        double productWidth = Math.round(ProductUtils.getWidthMMForProduct(project.getProduct()) * dpi / 25.4f);
        double productHeight = Math.round(ProductUtils.getHeightMMForProduct(project.getProduct()) * dpi / 25.4f);
        // Bleed comes from the first surface only. Each side is rounded to whole pixels on its
        // own.
        Rect productBleed =
                new Rect(Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                        Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                        Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                        Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f));

        // For non-rotatable products take the width from the first overlay asset and the height from the first surface
        try {
            // If any overlay, asset or surface lookup throws, the error is logged and the
            // ProductUtils size above is kept.
            if (!project.getProduct().getSpecifications().isRotatable()) {
                productWidth = Math.round(project.getProduct().getOverlays().get(0).getAssets().get(0).getTarget().getWidth() * dpi / 25.4f);
                productHeight = Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getHeight() * dpi / 25.4f);
            }
        } catch (Throwable throwable) {
            printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
            throwable.printStackTrace();
        }

        // Logging is guarded so that a failure here cannot stop the layout from being built.
        try {
            Log.i(TAG, "prepareLayoutFileForPrints: ProductUtils.getWidthMMForProduct: " + ProductUtils.getWidthMMForProduct(project.getProduct()));
            Log.i(TAG, "prepareLayoutFileForPrints: ProductUtils.getHeightMMForProduct: " + ProductUtils.getHeightMMForProduct(project.getProduct()));
            Log.i(TAG, "prepareLayoutFileForPrints: dpi: " + dpi + ", productWidth: " + productWidth + ", productHeight: " + productHeight + ", productBleed: (" + productBleed.getLeft() + ", " + productBleed.getTop() + ", " + productBleed.getRight() + ", " + productBleed.getBottom() + ")");
        } catch (Throwable throwable) {
            printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
            throwable.printStackTrace();
        }

        int pagesCount = 0;

        List<com.dranoto.v3.gps.model.Surface> surfaces = new ArrayList<>();
        // Clear first so "page" is the only template in the product.
        product.getTargetTemplate().clear();
        product.getTargetTemplate().put("page", new Template((int) productWidth,
                (int) productHeight,
                productBleed));

        for (int i = 0; i < printItems.size(); i++) {
            PrintItem printItem = printItems.get(i);

            // Each copy gets its own surface, so a quantity of 3 adds three identical pages. A
            // quantity of 0 or less adds none.
            for (int j = 0; j < printItem.getQuantity(); j++) {
                pagesCount++;

                File file = new File(printItem.getUploadPath());
                RectF cropRect = printItem.getCropRect();
                Log.i(TAG, "prepareLayoutFileForPrints: cropRect: " + cropRect);

                // Surface
                com.dranoto.v3.gps.model.Surface surface = new com.dranoto.v3.gps.model.Surface();
                surface.setType(com.dranoto.v3.gps.model.Surface.Type.PAGE);
                // pagesCount is raised before use, so surface indexes run 1, 2, 3 across all
                // copies of all items.
                surface.setSurfaceIndex(String.valueOf(pagesCount));

                // Element
                Element element = new Element();
                // Every element uses the same relative target from the first surface, with right =
                // x + width and bottom = y + height.
                double targetX = project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getX();
                double targetY = project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getY();
                float targetWidth = project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getWidth();
                element.setTarget(new Rect(targetX,
                        targetY,
                        targetX + targetWidth,
                        targetY + project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getHeight()));

                // AwsS3Source
                Source.AwsS3Source source = new Source.AwsS3Source();
                // Only the last path segment is the file name; the full upload path goes into
                // originalFile.
                source.setFileName(file.getName());
                source.setOriginalFile(printItem.getUploadPath());
                source.setFlipHorizontal(printItem.isFlip());
                // Rotation is cut to an int, and the orientation steps below match only exact
                // multiples of 90.
                source.setRotate((int) printItem.getRotation());
                try {
                    Log.i(TAG, "prepareLayoutFileForPrints: element.getTarget(): (" + element.getTarget().getLeft() + ", " + element.getTarget().getTop() + ", " + element.getTarget().getRight() + ", " + element.getTarget().getBottom() + ")");
                } catch (Throwable throwable) {
                    printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }
                try {
                    Log.i(TAG, "prepareLayoutFileForPrints: printProject.getProduct().getSpecifications().isRotatable(): " + project.getProduct().getSpecifications().isRotatable());
                    // Only rotatable products turn to match orientation. Each mismatch adds 90
                    // degrees (270 wraps to 0), and any other rotation value is left as is.
                    if (project.getProduct().getSpecifications().isRotatable()) {
                        // A square product (ratio exactly 1.0) counts as landscape.
                        boolean isProductPortrait = productWidth / productHeight < 1.0;
                        Log.i(TAG, "prepareLayoutFileForPrints: printItem.isPortrait(): " + printItem.isPortrait() + ", isProductPortrait: " + isProductPortrait);

                        // Check product and printItem orientation.
                        // If different orientation - rotate;
                        if ((isProductPortrait && !printItem.isPortrait())
                                || (!isProductPortrait && printItem.isPortrait())) {

                            // rotate 90 degree
                            if (source.getRotate() == 0) source.setRotate(90);
                            // rotate 180 degree
                            else if (source.getRotate() == 90) source.setRotate(180);
                                // rotate 270 degree
                            else if (source.getRotate() == 180) source.setRotate(270);
                                // rotate 0 degree
                            else if (source.getRotate() == 270) source.setRotate(0);

                            // Rotate orientation
                            surface.setOriented(6);
                        }
                    }
                } catch (Throwable throwable) {
                    printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                // Copy the crop because mapRect rewrites its argument in place; mapping the item's
                // own RectF would change the stored crop each time this runs.
                RectF sourceCropped = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
                Matrix rotateMatrix = new Matrix();
                // The crop is rotated first and then mirrored about (0.5, 0.5), which is the
                // centre only for a crop in 0..1 coordinates. At 90 degrees the crop (0, 0, 0.5,
                // 1) becomes (0, 0, 1, 0.5); a flip then maps x to 1 - x.
                rotateMatrix.setRotate(source.getRotate(), 0.5f, 0.5f);
                if (source.isFlipHorizontal())
                    rotateMatrix.postScale(-1f, 1f, 0.5f, 0.5f);
                rotateMatrix.mapRect(sourceCropped);
                source.setCrop(new Rect(sourceCropped.left, sourceCropped.top, sourceCropped.right, sourceCropped.bottom));

                element.setSource(source);

                surface.getElements().add(element);
                surfaces.add(surface);
            }
        }

        // The page count is the total number of copies, not the number of print items.
        product.setPages(pagesCount);
        product.setSurfaces(surfaces);

        // Map each source's rotation and flip to an EXIF orientation value
        for (com.dranoto.v3.gps.model.Surface surface : product.getSurfaces()) {
            for (Element element : surface.getElements()) {
                if (element.getSource() != null) {
                    // Start every source at 1. Rotations other than 0, 90, 180 or 270 match no
                    // case and keep it.
                    element.getSource().setOrientation(1);

                    if (element.getSource().getRotate() != 0
                            || element.getSource().isFlipHorizontal()
                            || element.getSource().isFlipVertical()) {

                        switch (element.getSource().getRotate()) {
                            case 0:
                                if (element.getSource().isFlipHorizontal())
                                    element.getSource().setOrientation(2);
                                break;
                            case 90:
                                if (element.getSource().isFlipHorizontal())
                                    element.getSource().setOrientation(5);
                                else
                                    element.getSource().setOrientation(6);
                                // A horizontal flip plus a 180 degree turn equals a vertical flip,
                                // so the source is rewritten as rotate 0 with flipVertical. The
                                // crop was already mapped above, so it is unchanged.
                                break;
                            case 180:
                                if (element.getSource().isFlipHorizontal()) {
                                    element.getSource().setOrientation(4);

                                    element.getSource().setFlipHorizontal(false);
                                    element.getSource().setRotate(0);
                                    element.getSource().setFlipVertical(true);
                                }
                                else
                                    element.getSource().setOrientation(3);
                                break;
                            case 270:
                                if (element.getSource().isFlipHorizontal())
                                    element.getSource().setOrientation(7);
                                else
                                    element.getSource().setOrientation(8);
                                break;
                        }
                    }
                }
            }
        }

        try {
            // Meta info is optional here: on failure the JSON is still written without it.
            product.setMetaInfo(GpsClient.getMetaInfo(this));
        } catch (Throwable throwable) {
            printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
            throwable.printStackTrace();
        }

        // Create pretty-printed json
        String json = new GsonBuilder()
                .setPrettyPrinting()
                .serializeSpecialFloatingPointValues()
                .create()
                .toJson(product);

        // Write json to file
        try {
            File dir = getFilesDir();
            // One file per book id, so a later run for the same book overwrites it.
            File file = new File(dir, "product_" + printJob.getBookId() + ".json");
            Log.i(TAG, "prepareLayoutFileForPrints: layout file path = " + file.getAbsolutePath());
            FileOutputStream os = new FileOutputStream(file);
            os.write(json.getBytes());
            os.close();

            printJob.appendLogLine("prepareLayoutFileForPrints", "layoutFile", file.getName());
            printJob.appendLogLine("prepareLayoutFileForPrints", "status", "completed");

            // Set the layout file on the cart item
            printJob.setLayoutFilePath(file.getAbsolutePath());

        } catch (Throwable throwable) {
            // On failure the layout path is not set, and the cart item keeps whatever path it had.
            printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
            throwable.printStackTrace();
        }

        // The log is pushed whether or not the layout file was written, so errors above still
        // reach it.
        GPSManager.getInstance().pushLog(printJob.getBookId(), printJob.getLog());

        Log.i(TAG, "prepareLayoutFileForPrints-");
    }
}
