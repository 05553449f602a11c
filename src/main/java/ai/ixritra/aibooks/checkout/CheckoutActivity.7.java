package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.RegisterCoverUploadRequest;
import ai.ixritra.aibooks.checkout.gps.RegisterLayoutUploadRequest;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Relative;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.GsonBuilder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.IxriTraPageAdapterV3;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Template;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.ResponseBody;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Builds the print layout and the cover for a cart item. It registers each file with GPS, which
 * returns a signed URL, and then uploads the file to that URL.
 */
public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG;

    /**
     * Shared by layout and cover uploads, so at most three run at once.
     */
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);

    /* For GPS *********************************************************************************************************/

    private void prepareLayoutFileForMPSS(ShoppingCartItem aShoppingCart) {

        // Writes the print layout JSON for the cart item to app files and records its path on the
        // item. The item log records each step and error.
        Log.i(TAG, "prepareLayoutFileForMPSS+");

        // first, create a product json object from the print project of the cart item
        final PrintProject printProject = aShoppingCart.getPrintProject();
        final List<PrintItem> printItemList = printProject.getPrintItems();

        aShoppingCart.appendLogLine("prepareLayoutFileForMPSS", "status", "started");

        com.dranoto.v3.gps.model.Product product = new com.dranoto.v3.gps.model.Product(2.1f);
        product.setBookId(aShoppingCart.getBookId());
        product.setOrderId(String.valueOf(getStoryApplication().getOrderId()));
        product.setCoverId("no");
        product.setType(com.dranoto.v3.gps.model.Product.Type.PHOTO_PRINT);

        int res = printProject.getProduct().getSpecifications().getBase().getDpi();

        // Converts millimetres to pixels at the product dpi. For example, 152.4 mm at 300 dpi
        // gives 1800 px.
        double productWidth = Math.round(ProductUtils.getWidthMMForProduct(printProject.getProduct()) * res / 25.4f);
        double productHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct()) * res / 25.4f);
        // Bleed comes only from the first surface and is converted to pixels the same way.
        Rect productBleed = new Rect(
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * res / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * res / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * res / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * res / 25.4f)
            );

        try {

            // Non-rotatable products take their width from the first overlay asset's target and
            // their height from the first surface. If any lookup throws, the sizes computed above
            // are kept.
            if (!printProject.getProduct().getSpecifications().isRotatable()) {
                productWidth = Math.round(printProject.getProduct().getOverlays().get(0).getAssets().get(0).getTarget().getWidth() * res / 25.4f);
                productHeight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getHeight() * res / 25.4f);
            }

        } catch (Throwable t) {
            aShoppingCart.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        try {
            Log.i(TAG, "prepareLayoutFileForMPSS: ProductUtils.getWidthMMForProduct: " + ProductUtils.getWidthMMForProduct(printProject.getProduct()));
            Log.i(TAG, "prepareLayoutFileForMPSS: ProductUtils.getHeightMMForProduct: " + ProductUtils.getHeightMMForProduct(printProject.getProduct()));
            Log.i(TAG, "prepareLayoutFileForMPSS: dpi: " + res  + ", productWidth: " + productWidth + ", productHeight: " + productHeight + ", productBleed: " +
                    "(" + productBleed.getLeft() + ", " + productBleed.getTop() + ", " + productBleed.getRight() + ", " + productBleed.getBottom() + ")");
        } catch (Throwable t) {
            aShoppingCart.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        List<com.dranoto.v3.gps.model.Surface> layoutSurfaces = new ArrayList<>();

        product.getTargetTemplate().clear();
        // Any template already in the product is replaced by a single "page" template of the
        // computed size.
        product.getTargetTemplate().put("page", new Template((int) productWidth, (int) productHeight, productBleed));

        // prepare the pages and the photo elements
        int totalPages = ProductUtils.getMaxPages(printProject.getProduct());

        for (int pageIndex = 0 ; pageIndex < totalPages ; pageIndex++) {

            com.dranoto.v3.gps.model.Surface surface = new com.dranoto.v3.gps.model.Surface();
            surface.setType(com.dranoto.v3.gps.model.Surface.Type.PAGE);
            // Surface indexes are 1-based strings.
            surface.setSurfaceIndex(String.valueOf(pageIndex + 1));

            final int perPage = ProductUtils.getMPSSNumOfPhotosPerPage(printProject.getProduct());
            final int offset = pageIndex * perPage;
            // Items are taken in list order, perPage at a time. Page index 1 with perPage 4 uses
            // items 4 to 7. The list must hold at least totalPages * perPage items, or get throws
            // and nothing below catches it.
            for (int i = offset ; i < offset + perPage ; i++) {

                PrintItem printItem = printItemList.get(i);

                final File file = new File(printItem.getUploadPath());
                final RectF cropRect = printItem.getCropRect();

                Log.i(TAG, "prepareLayoutFileForMPSS: cropRect: " + cropRect);

                // i % perPage is the photo's slot within its page, from 0 to perPage - 1.
                Relative photoKey = ProductUtils.getMPSSPhotoRelative(printProject.getProduct(), i % perPage);

                Element el = new Element();
                double left = photoKey.getX();
                double top = photoKey.getY();
                double right = left + photoKey.getWidth();
                double bottom = top + photoKey.getHeight();
                Rect rect = new Rect(left, top, right, bottom);
                el.setTarget(rect);

                Source.AwsS3Source source = new Source.AwsS3Source();

                source.setFileName(file.getName());
                source.setOriginalFile(printItem.getUploadPath());

                source.setFlipHorizontal(printItem.isFlip());
                source.setRotate((int) printItem.getRotation());

                try {
                    Log.i(TAG, "prepareLayoutFileForMPSS: element.getTarget(): (" + el.getTarget().getLeft() + ", " + el.getTarget().getTop() + ", " + el.getTarget().getRight() + ", " + el.getTarget().getBottom() + ")");
                } catch (Throwable t) {
                    aShoppingCart.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
                    t.printStackTrace();
                }

                // The copy keeps the print item's own crop rect unchanged, since mapRect rewrites
                // its argument in place. Pivoting at (0.5, 0.5) treats the crop as fractions of
                // the image. For example, a rotation of 90 maps the left half (0, 0, 0.5, 1) to
                // the top half (0, 0, 1, 0.5). The flip is applied after the rotation.
                RectF _cropRect = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
                Matrix m = new Matrix();
                m.setRotate(source.getRotate(), 0.5F, 0.5F);
                if (source.isFlipHorizontal()) {
                    m.postScale(-1, 1, 0.5F, 0.5F);
                }
                m.mapRect(_cropRect);
                source.setCrop(new Rect(_cropRect.left, _cropRect.top, _cropRect.right, _cropRect.bottom));

                el.setSource(source);

                surface.getElements().add(el);
            }

            try {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
                if (ixriTra != null) {
                    IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
                    engine.setIxriTra(ixriTra);
                    // The shared engine is pointed at this ixritra before the page colour is
                    // read. If this fails, the surface gets no background colour set here.
                    int pageBackgroundColor = engine.getBackgroundColor(this, pageIndex, false);
                    surface.setBackgroundColor(GpsClient.intToColor(pageBackgroundColor));
                }
            } catch (Throwable t) {
                aShoppingCart.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
                t.printStackTrace();
            }

            layoutSurfaces.add(surface);
        }

        product.setPages(totalPages);
        product.setSurfaces(layoutSurfaces);

        for (com.dranoto.v3.gps.model.Surface surface : product.getSurfaces()) {

            for (Element el : surface.getElements()) {

                Source s = el.getSource();

                // this is to properly specify the EXIF orientation from all possible transformation values
                if (s != null) {

                    // Start from normal so that untransformed or unmatched sources still carry a
                    // valid orientation.
                    s.setOrientation(ExifInterface.ORIENTATION_NORMAL);

                    if (s.getRotate() != 0 || s.isFlipHorizontal() || s.isFlipVertical()) {

                        // Only 0, 90, 180 and 270 are matched. Any other angle, including a
                        // negative one, keeps ORIENTATION_NORMAL from above.
                        switch(s.getRotate()) {

                            case 0:
                                if (s.isFlipHorizontal()) s.setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                                break;

                            case 90:
                                if (s.isFlipHorizontal()) s.setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                                else s.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                                break;

                            case 180:
                                // A 180 rotation plus a horizontal flip equals a vertical flip.
                                // The source fields are rewritten to match, so the orientation,
                                // rotate and flip values agree. The crop was already mapped above
                                // from the original rotate and flip.
                                if (s.isFlipHorizontal()) {
                                    s.setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);
                                    s.setFlipHorizontal(false);
                                    s.setRotate(0);
                                    s.setFlipVertical(true);
                                }
                                else s.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                                break;

                            case 270:
                                if (s.isFlipHorizontal()) s.setOrientation(ExifInterface.ORIENTATION_TRANSVERSE);
                                else s.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
                                break;
                        }
                    }
                }
            }
        }

        try {
            product.setMetaInfo(GpsClient.getMetaInfo(this));
        } catch (Throwable t) {
            aShoppingCart.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        // Without serializeSpecialFloatingPointValues, Gson throws on NaN or infinite values. With
        // it, they are written out as is.
        String productStr = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(product);

        // save to a file
        try {

            File cacheDir = getFilesDir();
            // One file per book id. Preparing the same book again overwrites it.
            File productFile = new File(cacheDir, "product_" + aShoppingCart.getBookId() + ".json");
            Log.i(TAG, "prepareLayoutFileForMPSS: layout file path = " + productFile.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(productFile);
            fos.write(productStr.getBytes());
            fos.close();

            aShoppingCart.appendLogLine("prepareLayoutFileForMPSS", "layoutFile", productFile.getName());
            aShoppingCart.appendLogLine("prepareLayoutFileForMPSS", "status", "completed");

            // The path is recorded only after the write succeeds. registerLayout does nothing
            // while the path is null.
            aShoppingCart.setLayoutFilePath(productFile.getAbsolutePath());

        } catch (Throwable t) {
            aShoppingCart.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        // The log is pushed whether or not the file was written.
        GPSManager.getInstance().pushLog(aShoppingCart.getBookId(), aShoppingCart.getLog());

        Log.i(TAG, "prepareLayoutFileForMPSS-");
    }

    /**
     * Registers the layout file once per cart item and then uploads it. The item must be
     * printable, not yet uploaded, and have a layout path.
     */
    private void registerLayout(final ShoppingCartItem aCartItem) {

        if (!aCartItem.isPrintable() ||
                aCartItem.isLayOutUploaded()) {
            return;
        }

        if (aCartItem.getLayoutFilePath() == null) {
            return;
        }

        Log.i(TAG, "registerLayout+");

        // The flag is set before the request is sent, so a repeat call returns early even while
        // this one is in flight. Nothing here clears it on failure.
        aCartItem.setLayOutUploaded(true);

        final File file = new File(aCartItem.getLayoutFilePath());

        Log.i(TAG, "registerLayout: file = " + file.getAbsolutePath());

        aCartItem.appendLogLine("registerLayout", "layoutFile", file.getName());

        final GPSManager gpsManager = GPSManager.getInstance();

        final RegisterLayoutUploadRequest request = new RegisterLayoutUploadRequest();

        request.setRegion(gpsManager.getRegion());

        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(file.getName());
        fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));

        request.setFileInfo(fileInfo);

        gpsManager.pushLog(aCartItem.getBookId(), aCartItem.getLog());

        Call<ResponseBody> call2 = gpsManager.getGpsInterface().registerLayout(gpsManager.getGpsAuth(), aCartItem.getBookId(), request);
        // Uploading runs on threadPoolExecutor rather than in this callback.
        call2.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                Log.i(TAG, "registerLayout:onResponse: response = " + response);

                aCartItem.appendLogLine("registerLayout", "onResponse code", response.code());

                if (response.isSuccessful()) {

                    try {

                        String response_string = response.body().string();

                        JSONObject json = new JSONObject(response_string);
                        // The response is keyed by the file name that was sent. A missing key or a
                        // wrong value type throws, and the catch below logs it.
                        JSONObject file_specs = (JSONObject) json.get(request.getFileInfo().getName());
                        String signedUrl = (String) file_specs.get("signedUrl");
                        String url = (String) file_specs.get("url");

                        Log.i(TAG, "registerLayout:onResponse: signedUrl received");
                        Log.i(TAG, "registerLayout:onResponse: url = " + url);

                        UploadLayoutTask task = new UploadLayoutTask();
                        task.setFile(file);
                        task.setSignedUrl(signedUrl);
                        task.setCartItem(aCartItem);

                        task.executeOnExecutor(threadPoolExecutor);

                    } catch (Throwable t) {
                        aCartItem.appendLogLine("registerLayout", "error", t.getMessage());
                        gpsManager.pushLog(aCartItem.getBookId(), aCartItem.getLog());
                        t.printStackTrace();
                    }

                } else {
                    aCartItem.appendLogLine("registerLayout", "error", "response.isSuccessful() is false!");
                    gpsManager.pushLog(aCartItem.getBookId(), aCartItem.getLog());
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "registerLayout:onFailure: error = " + t.getMessage());
                aCartItem.appendLogLine("registerLayout", "onFailure", t.getMessage());
                gpsManager.pushLog(aCartItem.getBookId(), aCartItem.getLog());
            }
        });
    }

    /**
     * Uploads the print project's cover file if one exists on disk.
     */
    private void prepareCoverForPrints(final ShoppingCartItem shoppingCartItem) {

        Log.i(TAG, "prepareCoverForPrints+");

        final PrintProject printProject = shoppingCartItem.getPrintProject();

        // use the custom cover if it exists
        final String coverFilePath = printProject.getCoverFilePath(this);
        shoppingCartItem.appendLogLine("prepareCoverForPrints", "coverFilePath", coverFilePath);
        File coverFile = new File(coverFilePath);

        // When no cover file exists, nothing is registered or uploaded for the cover.
        if (coverFile.exists()) {
            registerAndUploadCover(shoppingCartItem, coverFile);
        }

        Log.i(TAG, "prepareCoverForPrints-");
    }

    /**
     * Draws the ixritra cover into a PNG under a per-book folder, then registers and uploads it.
     */
    private void prepareCoverForBooks(final CollectionMediaDescriptorDatabase.IxriTra ixriTra,
                                final ShoppingCartItem shoppingCartItem) {

        Log.i(TAG, "prepareCoverForBooks+");

        // Create .nomedia folder under app files folder
        File cacheDir = getFilesDir();
        File subFolder = new File(cacheDir, shoppingCartItem.getBookId());
        subFolder = new File(subFolder, ".nomedia");
        // mkdirs returns false when the folder already exists. The result is only logged, and a
        // later write failure is caught below.
        Log.i(TAG, "prepareCoverForBooks: subFolder.mkdirs = " + subFolder.mkdirs());

        String filenamePrefix = subFolder.getAbsolutePath() + "/aibooks_" + shoppingCartItem.getBookId();

        Log.i(TAG, "prepareCoverForBooks: filenamePrefix = " + filenamePrefix);

        File coverImageFile = new File(filenamePrefix + "_cover.jpg");

        Log.i(TAG, "prepareCoverForBooks: coverImageFile = " + coverImageFile.getAbsolutePath());

        shoppingCartItem.appendLogLine("prepareCoverForBooks", "coverFilePath", coverImageFile.getAbsolutePath());

        try {

            int coverHeight = 580;
            // Height is fixed and width follows the cover aspect ratio, truncated. A ratio of 1.5
            // gives 870 x 580.
            int coverWidth = (int) (ixriTra.getIxriTraParameters().getCoverAspectRatio() * coverHeight);

            // RGB_565 has no alpha channel, so the background colour must fill the whole cover.
            Bitmap outputBmp = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.RGB_565);
            Canvas outputImg = new Canvas(outputBmp);

            int backgroundColor = TemplateUtil.getCoverBackgroundColor(CheckoutActivity.this, ixriTra.getCoverTemplate());

            IxriTraPageAdapterV3.drawCover(getApplicationContext(), ixriTra, outputImg, 0, outputImg.getHeight(), 0, backgroundColor);

            FileOutputStream fos = new FileOutputStream(coverImageFile);
            // PNG is lossless, so the quality value has no effect.
            outputBmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

            // The bitmap cannot be used after recycle, so this must follow the write.
            outputBmp.recycle();

            // Reached only if drawing and writing the cover succeeded.
            registerAndUploadCover(shoppingCartItem, coverImageFile);

        } catch (Throwable t) {
            shoppingCartItem.appendLogLine("prepareCoverForBooks", "error", t.getMessage());
            t.printStackTrace();
        }

        try {
            // The suffix keeps this log apart from the other logs pushed under the plain book id.
            GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_prepareCoverForBooks", shoppingCartItem.getLog());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Log.i(TAG, "prepareCoverForBooks-");
    }

    /**
     * Sends the file name and MD5 to GPS. The signed URL in the reply is then used to upload the
     * cover.
     */
    private void registerAndUploadCover(final ShoppingCartItem shoppingCartItem,
                                        final File coverImageFile) {

        Log.i(TAG, "registerAndUploadCover: ");

        shoppingCartItem.appendLogLine("registerAndUploadCover", "coverImageFile", coverImageFile.getName());

        // request GPS to register the cover image file
        // GPS returns a signed url that is then used to upload the file

        final GPSManager gpsManager = GPSManager.getInstance();

        final RegisterCoverUploadRequest request = new RegisterCoverUploadRequest();

        request.setRegion(gpsManager.getRegion());

        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(coverImageFile.getName());
        fileInfo.setMd5(fileToMD5(coverImageFile.getAbsolutePath()));

        request.setFileInfo(fileInfo);

        Call<ResponseBody> call = gpsManager.getGpsInterface().registerCoverUpload(gpsManager.getGpsAuth(), shoppingCartItem.getBookId(), request);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                Log.i(TAG, "registerAndUploadCover:onResponse: response = " + response);

                shoppingCartItem.appendLogLine("registerAndUploadCover", "onResponse code", response.code());

                if (response.isSuccessful()) {

                    try {

                        String response_string = response.body().string();

                        JSONObject json = new JSONObject(response_string);
                        JSONObject file_specs = (JSONObject) json.get(request.getFileInfo().getName());
                        String signedUrl = (String) file_specs.get("signedUrl");
                        String url = (String) file_specs.get("url");

                        // The preview URL is set as soon as it is received, before the upload
                        // finishes.
                        shoppingCartItem.setCoverPreviewURL(url);

                        Log.i(TAG, "registerAndUploadCover:onResponse: signedUrl received");
                        Log.i(TAG, "registerAndUploadCover:onResponse: url = " + url);

                        UploadInfo uploadInfo = new UploadInfo();
                        uploadInfo.setFile(coverImageFile);
                        uploadInfo.setSignedUrl(signedUrl);
                        uploadInfo.setCover(true, 0);

                        UploadFileTask task = new UploadFileTask(uploadInfo);
                        task.setCartItem(shoppingCartItem);

                        task.executeOnExecutor(threadPoolExecutor);

                    } catch (Throwable t) {
                        shoppingCartItem.appendLogLine("registerAndUploadCover", "error", t.getMessage());
                        gpsManager.pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());
                        t.printStackTrace();
                    }

                } else {
                    shoppingCartItem.appendLogLine("registerAndUploadCover", "error", "response.isSuccessful() is false!");
                    gpsManager.pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "registerAndUploadCover:onFailure: error = " + t.getMessage());
                shoppingCartItem.appendLogLine("registerAndUploadCover", "onFailure", t.getMessage());
                gpsManager.pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());
            }
        });
    }

}
