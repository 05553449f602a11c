package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.GsonBuilder;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG = CheckoutActivity.class.getSimpleName();

    private void prepareLayoutFileForPrints(ShoppingCartItem cartItem) {

        Log.i(TAG, "prepareLayoutFileForPrints+");

        int dpi;
        double productWidth;
        double productHeight;
        Rect productRectf;
        PrintProject printProject = cartItem.getPrintProject();
        List<PrintItem> printItems = printProject.getPrintItems();

        cartItem.appendLogLine("prepareLayoutFileForPrints", "status", "started");
        com.dranoto.v3.gps.model.Product layoutProduct = new com.dranoto.v3.gps.model.Product(2.1f);
        layoutProduct.setBookId(cartItem.getBookId());
        layoutProduct.setOrderId(String.valueOf(getStoryApplication().getOrderId()));

        layoutProduct.setCoverId("no");
        layoutProduct.setType(com.dranoto.v3.gps.model.Product.Type.PHOTO_PRINT);
        dpi = printProject.getProduct().getSpecifications().getBase().getDpi();

        // Converts millimetres to pixels: mm * dpi / 25.4. For example, 152.4 mm at 300 dpi gives
        // 1800 px. These values are the fallback if the override below throws.
        productWidth = Math.round(ProductUtils.getWidthMMForProduct(printProject.getProduct()) * dpi / 25.4f);
        productHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct()) * dpi / 25.4f);

        // The bleed is taken from the first surface only and converted with the same mm-to-pixel
        // rule.
        productRectf = new Rect(
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f)
        );

        // If the override throws partway, productWidth may already be replaced while productHeight
        // keeps the ProductUtils value.
        try {
            if (!printProject.getProduct().getSpecifications().isRotatable()) {
                // Non-rotatable products take the width from the first overlay asset and the height from the first surface
                productWidth = Math.round(printProject.getProduct().getOverlays().get(0).getAssets().get(0).getTarget().getWidth() * dpi / 25.4f);
                productHeight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getHeight() * dpi / 25.4f);
            }
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
            e.printStackTrace();
        }


        try {
            Log.i(TAG, "prepareLayoutFileForPrints: ProductUtils.getWidthMMForProduct: " + ProductUtils.getWidthMMForProduct(printProject.getProduct()));
            Log.i(TAG, "prepareLayoutFileForPrints: ProductUtils.getHeightMMForProduct: " + ProductUtils.getHeightMMForProduct(printProject.getProduct()));
            Log.i(TAG, "prepareLayoutFileForPrints: dpi: " + dpi + ", productWidth: " + productWidth + ", productHeight: " + productHeight + ", productBleed: (" + productRectf.getLeft() + ", " + productRectf.getTop() + ", " + productRectf.getRight() + ", " + productRectf.getBottom() + ")");
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
            e.printStackTrace();
        }


        List<com.dranoto.v3.gps.model.Surface> layoutSurfaces = new ArrayList<>();
        // Cleared first so that "page" is the only template in the layout.
        layoutProduct.getTargetTemplate().clear();

        layoutProduct.getTargetTemplate().put("page", new Template((int) productWidth, (int) productHeight, productRectf));

        int counter = 0;
        // Each copy of each item becomes its own page. An item with quantity 0 adds nothing, and
        // an empty project yields zero pages and no surfaces.
        for (int i = 0; i < printItems.size(); i++) {
            PrintItem printItem = printItems.get(i);
            for (int j = 0; j < printItem.getQuantity(); j++) {
                counter += 1;
                File sourceFile = new File(printItem.getUploadPath());
                RectF clipRect = printItem.getCropRect();
                Log.i(TAG, "prepareLayoutFileForPrints: cropRect: " + clipRect);
                com.dranoto.v3.gps.model.Surface layoutSurface = new com.dranoto.v3.gps.model.Surface();
                layoutSurface.setType(com.dranoto.v3.gps.model.Surface.Type.PAGE);
                // Surface indices start at 1 and run across all items, so the last index equals
                // the page count set after the loop.
                layoutSurface.setSurfaceIndex(String.valueOf(counter));

                Element element = new Element();
                // Every page uses the same relative target from the first product surface. The
                // right and bottom edges are x + width and y + height.
                Rect rect = new Rect(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getX(),
                        printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getY(),
                        printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getX() + printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getWidth(),
                        printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getY() + printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getHeight());
                element.setTarget(rect);

                Source.AwsS3Source source = new Source.AwsS3Source();
                source.setFileName(sourceFile.getName());
                source.setOriginalFile(printItem.getUploadPath());
                source.setFlipHorizontal(printItem.isFlip());
                source.setRotate((int) printItem.getRotation());

                try {
                    Log.i(TAG, "prepareLayoutFileForPrints: element.getTarget(): (" + element.getTarget().getLeft() + ", " + element.getTarget().getTop() + ", " + element.getTarget().getRight() + ", " + element.getTarget().getBottom() + ")");
                } catch (Throwable e) {
                    cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
                    e.printStackTrace();
                }

                try {
                    Log.i(TAG, "prepareLayoutFileForPrints: printProject.getProduct().getSpecifications().isRotatable(): " + printProject.getProduct().getSpecifications().isRotatable());
                    if (printProject.getProduct().getSpecifications().isRotatable()) {
                        // If product is rotatable, and the layout mismatches the portrait/landscape, we need to rotate the source.
                        boolean isProductPortrait = false;
                        // A square page counts as landscape because the ratio must be strictly
                        // below 1.
                        if (productWidth / productHeight < 1) {
                            isProductPortrait = true;
                        }
                        Log.i(TAG, "prepareLayoutFileForPrints: printItem.isPortrait(): " + printItem.isPortrait() + ", isProductPortrait: " + isProductPortrait);
                        if ((isProductPortrait && !printItem.isPortrait()) || (!isProductPortrait && printItem.isPortrait())) {
                            if (source.getRotate() == 0) {
                                source.setRotate(90);
                            } else if (source.getRotate() == 90) {
                                source.setRotate(180);
                            } else if (source.getRotate() == 180) {
                                source.setRotate(270);
                            } else if (source.getRotate() == 270) {
                                source.setRotate(0);
                            }
                            // When the photo's orientation does not match the page, the rotation
                            // is stepped 90 degrees clockwise with wraparound (270 becomes 0). Any
                            // other angle is left as it is, but the surface is still flagged as
                            // rotated.
                            layoutSurface.setOriented(ExifInterface.ORIENTATION_ROTATE_90);
                        }
                    }
                } catch (Throwable e) {
                    cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
                    e.printStackTrace();
                }

                // The crop is in 0..1 coordinates, so turning it about (0.5, 0.5) keeps it inside
                // the image. For example, with a rotation of 90, the crop (0, 0, 0.5, 1) maps to
                // (0, 0, 1, 0.5). It must run after the orientation step above so that it uses the
                // final angle.
                RectF rotateRect = new RectF(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
                Matrix matrix = new Matrix();
                matrix.setRotate(source.getRotate(), 0.5f, 0.5f);
                if (source.isFlipHorizontal()) {
                    // Rotation is applied first and the mirror second. The EXIF mapping below
                    // assumes the same order.
                    matrix.postScale(-1, 1, 0.5f, 0.5f);
                }
                matrix.mapRect(rotateRect);
                source.setCrop(new Rect(rotateRect.left, rotateRect.top, rotateRect.right, rotateRect.bottom));

                element.setSource(source);

                layoutSurface.getElements().add(element);

                layoutSurfaces.add(layoutSurface);
            }
        }
        layoutProduct.setPages(counter);
        layoutProduct.setSurfaces(layoutSurfaces);

        // This pass runs after the crop is fixed and turns each rotate/flip pair into the EXIF
        // orientation that is written to the layout.
        for (com.dranoto.v3.gps.model.Surface surface : layoutProduct.getSurfaces()) {
            for (Element element : surface.getElements()) {
                Source source = element.getSource();
                if (source != null) {
                    source.setOrientation(ExifInterface.ORIENTATION_NORMAL);

                    // Angles other than 0, 90, 180 and 270 match no case and keep
                    // ORIENTATION_NORMAL.
                    if (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical()) {
                        switch (source.getRotate()) {
                            case 0:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                                }
                                break;
                            case 90:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                                }
                                break;
                            // A 180-degree turn plus a horizontal mirror is the same as a vertical
                            // mirror. It is rewritten that way, so the crop computed earlier stays
                            // valid.
                            case 180:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);
                                    source.setFlipHorizontal(false);
                                    source.setRotate(0);
                                    source.setFlipVertical(true);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                                }
                                break;
                            case 270:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_TRANSVERSE);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
                                }
                                break;
                        }
                    }
                }
            }
        }

        // If the meta info cannot be read, the error is logged and the layout is still written
        // without it.
        try {
            layoutProduct.setMetaInfo(GpsClient.getMetaInfo(this));
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
            e.printStackTrace();
        }


        // Gson rejects NaN and Infinity unless special floating-point values are enabled. This
        // keeps serialization from throwing on, for example, a zero page height.
        String layoutJsonString = new GsonBuilder()
                .setPrettyPrinting()
                .serializeSpecialFloatingPointValues()
                .create()
                .toJson(layoutProduct);

        try {
            File filesDir = getFilesDir();
            // There is one file per book id, so rebuilding the same book overwrites the previous
            // layout.
            File layoutFile = new File(filesDir, "product_" + cartItem.getBookId() + ".json");
            Log.i(TAG, "prepareLayoutFileForPrints: layout file path = " + layoutFile.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(layoutFile);
            fos.write(layoutJsonString.getBytes());
            fos.close();

            cartItem.appendLogLine("prepareLayoutFileForPrints", "layoutFile", layoutFile.getName());
            cartItem.appendLogLine("prepareLayoutFileForPrints", "status", "completed");
            // The path is set only after the write succeeds. On failure, the item keeps its
            // previous path and no "completed" line is logged.
            cartItem.setLayoutFilePath(layoutFile.getAbsolutePath());
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
            e.printStackTrace();
        }



        // The log is pushed even when an earlier step failed, so the errors appended above are
        // sent along with it.
        GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());

        Log.i(TAG, "prepareLayoutFileForPrints-");
    }


}
