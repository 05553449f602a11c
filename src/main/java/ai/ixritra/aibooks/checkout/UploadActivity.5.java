package ai.ixritra.aibooks.checkout;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.RegisterCoverUploadRequest;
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
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.GsonBuilder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.IxriTraPageAdapterV3;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import okhttp3.ResponseBody;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadActivity extends AppCompatActivity {
    private static final String TAG;

    // thread pool executor for upload
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);

    /**
     * Prepare the layout file of a shopping cart item and save it as a JSON file.
     */
    private void prepareLayoutFileForMPSS(ShoppingCartItem cartItem) {
        Log.i(TAG, "prepareLayoutFileForMPSS+");
        PrintProject printProject = cartItem.getPrintProject();
        List<PrintItem> printItems = printProject.getPrintItems();

        cartItem.appendLogLine("prepareLayoutFileForMPSS", "status", "started");

        // setup product
        Product product = new Product(2.1f);
        product.setBookId(cartItem.getBookId());
        product.setOrderId(String.valueOf(getStoryApplication().getOrderId()));
        product.setCoverId("no");
        product.setType(Product.Type.PHOTO_PRINT);

        // setup product template
        int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
        float productWidthMM = ProductUtils.getWidthMMForProduct(printProject.getProduct());
        // Converts millimetres to pixels at the product DPI (25.4 mm per inch), e.g. 152.4 mm at
        // 300 dpi gives 1800 px.
        double productWidth = Math.round(productWidthMM * dpi / 25.4f);
        float productHeightMM = ProductUtils.getHeightMMForProduct(printProject.getProduct());
        double productHeight = Math.round(productHeightMM * dpi / 25.4f);
        // Bleed is taken only from the first surface and converted with the same mm-to-pixel
        // formula, so every page template shares one bleed.
        int productBleedLeft = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f);
        int productBleedTop = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f);
        int productBleedRight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f);
        int productBleedBottom = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f);
        Rect productBleed = new Rect(productBleedLeft, productBleedTop, productBleedRight, productBleedBottom);
        try {

            // Non-rotatable products take the width from the first overlay asset's target and the
            // height from the first surface. If any of those lists is empty, the exception is
            // caught and the sizes computed above are kept.
            if(!printProject.getProduct().getSpecifications().isRotatable()) {
                productWidth = Math.round(printProject.getProduct().getOverlays().get(0).getAssets().get(0).getTarget().getWidth() * dpi / 25.4f);
                productHeight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getHeight() * dpi / 25.4f);
            }

        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        try {
            Log.i(TAG, "prepareLayoutFileForMPSS: ProductUtils.getWidthMMForProduct: " + ProductUtils.getWidthMMForProduct(printProject.getProduct()));
            Log.i(TAG, "prepareLayoutFileForMPSS: ProductUtils.getHeightMMForProduct: " + ProductUtils.getHeightMMForProduct(printProject.getProduct()));

            Log.i(TAG, "prepareLayoutFileForMPSS: dpi: " + dpi + ", " +
                    "productWidth: " + productWidth + ", " +
                    "productHeight: " + productHeight + ", " +
                    "productBleed: (" + productBleed.getLeft()
                    + ", " + productBleed.getTop()
                    + ", " + productBleed.getRight()
                    + ", " + productBleed.getBottom() + ")");

        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        List<com.dranoto.v3.gps.model.Surface> surfaces = new ArrayList<>();
        // Clearing first leaves "page" as the only target template.
        product.getTargetTemplate().clear();
        product.getTargetTemplate().put("page",
                new Template((int) productWidth, (int) productHeight, productBleed));

        // setup surfaces
        int maxPages = ProductUtils.getMaxPages(printProject.getProduct());
        for(int i = 0; i<maxPages; i++) {
            com.dranoto.v3.gps.model.Surface surface = new com.dranoto.v3.gps.model.Surface();
            surface.setType(com.dranoto.v3.gps.model.Surface.Type.PAGE);
            // Surface indexes are 1-based strings, so page i = 0 is written as "1".
            surface.setSurfaceIndex(String.valueOf(i+1));

            // add photo element
            int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(printProject.getProduct());
            // Photos are assigned to pages in order, e.g. 4 photos per page puts items 8..11 on
            // page i = 2. printItems must hold at least maxPages * numOfPhotosPerPage entries;
            // this loop does not catch an out-of-range index.
            int photoItemIndexStart = i * numOfPhotosPerPage;
            for(int j = photoItemIndexStart; j < photoItemIndexStart + numOfPhotosPerPage; j++) {
                PrintItem printItem = printItems.get(j);
                File file = new File(printItem.getUploadPath());
                RectF cropPercentage = printItem.getCropRect();
                Log.i(TAG, "prepareLayoutFileForMPSS: cropRect: " + cropPercentage);

                // setup photo target size and source file
                Relative rel = ProductUtils.getMPSSPhotoRelative(printProject.getProduct(), j % numOfPhotosPerPage);
                Element element = new Element();
                double relX = rel.getX();
                double relY = rel.getY();
                element.setTarget(new Rect(relX, relY, relX + rel.getWidth(), relY + rel.getHeight()));
                Source.AwsS3Source source = new Source.AwsS3Source();
                source.setFileName(file.getName());
                source.setOriginalFile(printItem.getUploadPath());
                source.setFlipHorizontal(printItem.isFlip());
                // The rotation is truncated to int. The orientation switch below only recognises
                // 0, 90, 180 and 270.
                source.setRotate((int)printItem.getRotation());

                try {
                    Log.i(TAG, "prepareLayoutFileForMPSS: element.getTarget(): " +
                            "(" + element.getTarget().getLeft() + ", "
                            + element.getTarget().getTop() + ", "
                            + element.getTarget().getRight() + ", "
                            + element.getTarget().getBottom() + ")");
                } catch (Throwable t) {
                    cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
                    t.printStackTrace();
                }

                // setup crop area
                RectF mixedCropPercentage = new RectF(cropPercentage.left, cropPercentage.top, cropPercentage.right, cropPercentage.bottom);
                Matrix matrix = new Matrix();
                // The crop is in 0..1 fractions, so rotation and flip pivot on the centre (0.5,
                // 0.5). The flip is applied after the rotation, and swapping the order changes the
                // result for 90 and 270. For example, a left-half crop (0, 0, 0.5, 1) rotated 90
                // becomes the top half (0, 0, 1, 0.5).
                matrix.setRotate(source.getRotate(), 0.5f, 0.5f);
                if(source.isFlipHorizontal()) {
                    matrix.postScale(-1, 1, 0.5f, 0.5f);
                }
                matrix.mapRect(mixedCropPercentage);

                source.setCrop(new Rect(mixedCropPercentage.left,
                        mixedCropPercentage.top,
                        mixedCropPercentage.right,
                        mixedCropPercentage.bottom));
                element.setSource(source);
                surface.getElements().add(element);
            }

            // set surface background
            try {
                // The ixritra is queried once per page, and a failure only skips this page's
                // background. When no ixritra is found, the surface has no background color.
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
                if(ixriTra != null) {
                    // This sets the ixritra on a shared singleton engine before its background
                    // color is read.
                    IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                    // setup background color
                    int backgroundColor = IxriTraUiEngine.getInstance().getBackgroundColor(this, i, false);
                    String backgroundHexRGB = GpsClient.intToColor(backgroundColor);
                    surface.setBackgroundColor(backgroundHexRGB);
                }
            } catch (Throwable t) {
                cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
                t.printStackTrace();
            }

            surfaces.add(surface);
        }

        product.setPages(maxPages);
        product.setSurfaces(surfaces);

        // Map the rotation and flip of each source to an orientation value, 1 by default
        for(com.dranoto.v3.gps.model.Surface surface : product.getSurfaces()) {
            for(Element element : surface.getElements()) {
                Source source = element.getSource();
                if(source != null) {
                    // Runs after all crops are computed, so rewriting rotate and flip here does
                    // not change the crops. Rotations other than 0, 90, 180 or 270 keep
                    // orientation 1 and their rotate value.
                    source.setOrientation(1);
                    if(source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical()) {
                        switch (source.getRotate()) {
                            case 0:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(2);
                                }
                                break;
                            case 90:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(5);
                                } else {
                                    source.setOrientation(6);
                                }
                                break;
                            case 180:
                                if(source.isFlipHorizontal()) {
                                    // Rotating 180 and then mirroring horizontally equals a
                                    // vertical mirror, so the source is rewritten as a vertical
                                    // flip with no rotation.
                                    source.setOrientation(4);
                                    source.setFlipHorizontal(false);
                                    source.setRotate(0);
                                    source.setFlipVertical(true);
                                } else {
                                    source.setOrientation(3);
                                }
                                break;
                            case 270:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(7);
                                } else {
                                    source.setOrientation(8);
                                }
                                break;
                        }
                    }
                }
            }
        }

        // setup meta info
        try {
            product.setMetaInfo(GpsClient.getMetaInfo(this));
        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        // convert product as json string
        String productJson = new GsonBuilder()
                .setPrettyPrinting()
                .serializeSpecialFloatingPointValues()
                .create()
                .toJson(product);

        // save product as json file
        try {
            File dir = getFilesDir();
            // One layout file per book id, so preparing the same book again overwrites it.
            File file = new File(dir, "product_" + cartItem.getBookId() + ".json");
            Log.i(TAG, "prepareLayoutFileForMPSS: layout file path = " + file.getAbsolutePath());

            FileOutputStream fos = new FileOutputStream(file);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            fos.write(productJson.getBytes());
            fos.close();

            cartItem.appendLogLine("prepareLayoutFileForMPSS", "layoutFile", file.getName());
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "status", "completed");

            // save layout file path to shopping cart item
            cartItem.setLayoutFilePath(file.getAbsolutePath());
        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        // push log to server
        GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());
        Log.i(TAG, "prepareLayoutFileForMPSS-");
    }

    /**
     * Draw the cover image of a shopping cart item, save it and register it for upload.
     */
    private void prepareCoverForBooks(CollectionMediaDescriptorDatabase.IxriTra ixriTra, ShoppingCartItem cartItem) {
        Log.i(TAG, "prepareCoverForBooks+");

        // save under the app files directory
        File dir = getFilesDir();
        File subFolder = new File(dir, cartItem.getBookId());
        subFolder = new File(subFolder, ".nomedia");
        // The cover goes into a ".nomedia" directory under the book folder. mkdirs also returns
        // false when the directory already exists, so a logged false is not necessarily a failure.
        Log.i(TAG, "prepareCoverForBooks: subFolder.mkdirs = " + subFolder.mkdirs());

        String filenamePrefix = subFolder.getAbsolutePath() + File.separator + "aibooks_" + cartItem.getBookId();
        Log.i(TAG, "prepareCoverForBooks: filenamePrefix = " + filenamePrefix);
        File coverFile = new File(filenamePrefix + "_cover.jpg");
        Log.i(TAG, "prepareCoverForBooks: coverImageFile = " + coverFile.getAbsolutePath());

        cartItem.appendLogLine("prepareCoverForBooks", "coverFilePath", coverFile.getAbsolutePath());

        try {
            // define the cover dimension
            int screenTemplateSize = 580;
            // The cover is 580 px high, with its width taken from the cover aspect ratio, e.g. 1.5
            // gives 870 x 580. RGB_565 has no alpha channel.
            Bitmap bitmap = Bitmap.createBitmap((int) (ixriTra.getIxriTraParameters().getCoverAspectRatio() * screenTemplateSize),
                    screenTemplateSize, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            int backgroundColor = TemplateUtil.getCoverBackgroundColor(this, ixriTra.getCoverTemplate());
            IxriTraPageAdapterV3.drawCover(getApplicationContext(), ixriTra, canvas, 0, canvas.getHeight(), 0,
                    backgroundColor);
            FileOutputStream fos = new FileOutputStream(coverFile);
            // PNG is lossless, so the quality argument of 90 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

            // The bitmap is recycled only after compress has finished writing it.
            bitmap.recycle();

            // register and upload cover
            registerAndUploadCover(cartItem, coverFile);

        } catch (Throwable t) {
            cartItem.appendLogLine("prepareCoverForBooks", "error", t.getMessage());
            t.printStackTrace();
        }

        try {
            // A separate log key keeps this push apart from the plain book id log used elsewhere.
            GPSManager.getInstance().pushLog(cartItem.getBookId() + "_upload_prepareCoverForBooks", cartItem.getLog());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Log.i(TAG, "prepareCoverForBooks-");
    }

    /**
     * Register and upload cover
     */
    private void registerAndUploadCover(ShoppingCartItem cartItem, File coverImageFile) {
        Log.i(TAG, "registerAndUploadCover: ");
        cartItem.appendLogLine("registerAndUploadCover", "coverImageFile", coverImageFile.getName());

        GPSManager gpsManager = GPSManager.getInstance();
        RegisterCoverUploadRequest request = new RegisterCoverUploadRequest();
        request.setRegion(gpsManager.getRegion());
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(coverImageFile.getName());
        // The MD5 is taken from the file on disk, so the file must be fully written and closed
        // before this call.
        fileInfo.setMd5(fileToMD5(coverImageFile.getAbsolutePath()));
        request.setFileInfo(fileInfo);
        // This request is asynchronous, and the upload happens later in the callback after this
        // method returns.
        gpsManager.getGpsInterface().registerCoverUpload(
                gpsManager.getGpsAuth(),
                cartItem.getBookId(),
                request)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Log.i(TAG, "registerAndUploadCover:onResponse: response = " + response);
                        cartItem.appendLogLine("registerAndUploadCover", "onResponse code", response.code());
                        if(response.isSuccessful()) {
                            try {
                                String body = response.body().string();
                                JSONObject jsonObject = new JSONObject(body);
                                // The response is keyed by the file name sent in the request. That
                                // entry holds "signedUrl" for the upload and "url" for the
                                // preview. A missing key throws and is logged below.
                                JSONObject camoResourceMap = (JSONObject) jsonObject.get(request.getFileInfo().getName());
                                String signedUrl = (String) camoResourceMap.get("signedUrl");

                                // keep the cover preview URL in shopping cart item
                                cartItem.setCoverPreviewURL((String) camoResourceMap.get("url"));

                                Log.i(TAG, "registerAndUploadCover:onResponse: signedUrl received");
                                Log.i(TAG, "registerAndUploadCover:onResponse: url = " + camoResourceMap.get("url"));

                                // upload cover file
                                UploadInfo uploadInfo = new UploadInfo();
                                uploadInfo.setFile(coverImageFile);
                                uploadInfo.setSignedUrl(signedUrl);
                                uploadInfo.setCover(true, 0);

                                UploadFileTask uploadFileTask = new UploadFileTask(uploadInfo);
                                uploadFileTask.setCartItem(cartItem);
                                // Uploads share the activity's pool of 3 threads, so at most three
                                // run at once.
                                uploadFileTask.executeOnExecutor(threadPoolExecutor);

                            } catch (Throwable t) {
                                cartItem.appendLogLine("registerAndUploadCover", "error", t.getMessage());
                                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                                t.printStackTrace();
                            }
                        } else {
                            cartItem.appendLogLine("registerAndUploadCover", "error", "response.isSuccessful() is false!");
                            gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.i(TAG, "registerAndUploadCover:onFailure: error = " + t.getMessage());
                        // A failure is only logged and pushed. No retry is made, and the cover
                        // preview URL stays unset.
                        cartItem.appendLogLine("registerAndUploadCover", "onFailure", t.getMessage());
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                    }
                });
    }
}
