package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.gps.AssetsCompletedRequest;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.RegisterLayoutUploadRequest;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.story.StoryApplication;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.text.TextRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadActivity extends AppCompatActivity {

    private static final String TAG = UploadActivity.class.getSimpleName();

    private OkHttpClient okHttpClient;
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);

    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();

    /**
     * An empty cart counts as completed, and REORDER_ITEM counts as done without any upload. The
     * loop does not stop at the first unfinished item, so every item's state gets logged.
     */
    public boolean allUploadsCompleted() {
        Log.i(TAG, "allUploadsCompleted:");
        boolean ret = true;
        Log.i(TAG, "allUploadsCompleted: shoppingCartItems.size = " + shoppingCartItems.size());
        for (ShoppingCartItem cartItem : shoppingCartItems) {
            Log.i(TAG, "allUploadsCompleted: cartItem.getState = " + cartItem.getState());
            if (cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED &&
                    cartItem.getState() != ShoppingCartItem.State.REORDER_ITEM) {
                ret = false;
            }
        }
        return ret;
    }

    private void registerLayout(final ShoppingCartItem cartItem) {

        // The flag is set before the request is sent, so a second call made while the first is
        // still in flight returns here. The 500 retry path in assetsCompleted resets it to false,
        // which is what allows the layout to be registered again.
        if (cartItem.isLayOutUploaded()) {
            return;
        }

        // Without a layout path the item is left with the flag unset, so a later call can still
        // try.
        if (cartItem.getLayoutFilePath() == null) {
            return;
        }

        Log.i(TAG, "registerLayout+");
        cartItem.setLayOutUploaded(true);

        final File file = new File(cartItem.getLayoutFilePath());
        Log.i(TAG, "registerLayout: file = " + file.getAbsolutePath());
        cartItem.appendLogLine("registerLayout", "layoutFile", file.getName());

        final GPSManager gpsManager = GPSManager.getInstance();
        final RegisterLayoutUploadRequest request = new RegisterLayoutUploadRequest();
        request.setRegion(gpsManager.getRegion());
        final FileInfo fileInfo = new FileInfo();

        fileInfo.setName(file.getName());
        // fileToMD5 returns null on any read failure, and that null goes into the request
        // unchecked here.
        String md5 = fileToMD5(file.getAbsolutePath());
        fileInfo.setMd5(md5);
        request.setFileInfo(fileInfo);

        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

        gpsManager.getGpsInterface().registerLayout(gpsManager.getGpsAuth(), cartItem.getBookId(), request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.i(TAG, "registerLayout:onResponse: response = " + response);
                cartItem.appendLogLine("registerLayout", "onResponse code", response.code());
                if (response.isSuccessful()) {
                    try {
                        String res = response.body().string();
                        JSONObject jsonRoot = new JSONObject(res);
                        // The response is keyed by the file name that was sent. A missing key or a
                        // wrongly typed value throws, and the Throwable catch below only logs it,
                        // so the upload is not started.
                        JSONObject jsonResFileInfo = (JSONObject) jsonRoot.get(request.getFileInfo().getName());
                        String signedUrl = (String) jsonResFileInfo.get("signedUrl");
                        String url = (String) jsonResFileInfo.get("url");
                        // the signed URL grants upload access, so only its presence is logged
                        Log.i(TAG, "registerLayout:onResponse: signedUrl received = " + (signedUrl != null));
                        Log.i(TAG, "registerLayout:onResponse: url = " + url);
                        UploadLayoutTask uploadLayoutTask = new UploadLayoutTask();
                        uploadLayoutTask.setFile(file);
                        uploadLayoutTask.setSignedUrl(signedUrl);
                        uploadLayoutTask.setCartItem(cartItem);
                        // Runs on the shared pool, which has a fixed size of three, so at most
                        // three upload tasks run at once.
                        uploadLayoutTask.executeOnExecutor(threadPoolExecutor);
                    } catch (Throwable e) {
                        cartItem.appendLogLine("registerLayout", "error", e.getMessage());
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

                        e.printStackTrace();
                    }
                } else {
                    cartItem.appendLogLine("registerLayout", "error", "response.isSuccessful() is false!");
                    gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "registerLayout:onFailure: error = " + t.getMessage());
                cartItem.appendLogLine("registerLayout", "onFailure", t.getMessage());
                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
            }
        });
    }

    private void initEffects() {
        if (mvEffects == null) {
            mvEffects = new MvEffects();
            mvEffects.init();
        }
    }

    /**
     * Effects are released whenever the activity pauses. getEffectsInstance creates and
     * initialises them again on the next use.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unInitEffects();
    }

    private void unInitEffects() {
        if (mvEffects != null) {
            mvEffects.unInit();
        }
        // Setting the field to null is what lets initEffects create a fresh instance later.
        mvEffects = null;
    }

    private MvEffects mvEffects;

    public MvEffects getEffectsInstance() {
        initEffects();
        return mvEffects;
    }

    private void assetsCompleted(final ShoppingCartItem cartItem) {
        Log.i(TAG, "assetsCompleted bookId = " + cartItem.getBookId());

        final GPSManager gpsManager = GPSManager.getInstance();
        final AssetsCompletedRequest assetsCompletedRequest = new AssetsCompletedRequest();
        assetsCompletedRequest.setRegion(gpsManager.getRegion());
        assetsCompletedRequest.setBookId(cartItem.getBookId());

        cartItem.appendLogLine("assetsCompleted", "bookId" , cartItem.getBookId());

        gpsManager.getGpsInterface().assetsCompleted(gpsManager.getGpsAuth(), assetsCompletedRequest)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        Log.i(TAG, "assetsCompleted:onResponse: response = " + response);
                        cartItem.appendLogLine("assetsCompleted", "onResponse code",response.code());
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

                        if (response.isSuccessful()) {
                            // Marking the item completed must come before checkUploadProgress,
                            // which reads item states.
                            cartItem.setState(ShoppingCartItem.State.UPLOADING_COMPLETED);
                            checkUploadProgress();
                        } else {
                            // Every failed response sets UPLOADING_ERROR, but only a 500 leads to
                            // a retry. Other codes and transport failures leave the item in error.
                            cartItem.setState(ShoppingCartItem.State.UPLOADING_ERROR);
                            if (response.code() == 500) {
                                Log.i(TAG, "assetsCompleted:onResponse: uploadRetryCount = " + cartItem.getUploadRetryCount());
                                // The count starts at 0, so 0 through 4 pass and at most five
                                // retries happen. The count is only raised when an error body
                                // exists, so a 500 with no body neither retries nor uses up an
                                // attempt.
                                if (cartItem.getUploadRetryCount() < 5) {
                                    try {
                                        ResponseBody error = response.errorBody();
                                        if (error != null) {
                                            cartItem.increaseUploadRetryCount();
                                            // Clearing the flag lets registerLayout run again in
                                            // the branch below.
                                            cartItem.setLayOutUploaded(false);
                                            String body = error.string();
                                            JSONObject jsonBody = new JSONObject(body);
                                            JSONObject errorFileInfo = (JSONObject) jsonBody.get("error");

                                            // When the body lists missing names, only those files
                                            // are uploaded again, and only if the name is a key in
                                            // uploadInfoMap. Unknown names are skipped. With no
                                            // "missing" list, the layout is registered again
                                            // instead.
                                            if (errorFileInfo.has("missing")) {
                                                JSONArray matches = errorFileInfo.getJSONArray("missing");
                                                for (int matchCount = 0; matchCount < matches.length(); matchCount++) {
                                                    String missingFile = matches.getString(matchCount);
                                                    Log.i(TAG, "assetsCompleted:onResponse: missingFile = " + missingFile);
                                                    UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(missingFile);
                                                    if (uploadInfo != null) {
                                                        uploadInfo.setCompleted(false);
                                                        UploadFileTask uploadFileTask = new UploadFileTask(uploadInfo);
                                                        uploadFileTask.setCartItem(cartItem);
                                                        uploadFileTask.executeOnExecutor(threadPoolExecutor);
                                                    }
                                                }
                                            } else {
                                                registerLayout(cartItem);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.i(TAG, "assetsCompleted:onResponse: error = " + e.getMessage());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.i(TAG, "assetsCompleted:onResponse: error = " + t.getMessage());
                    }
                });
    }

    /**
     * Blocks the calling thread until the PUT finishes, so it must not run on the main thread. It
     * returns true only for a successful response. Every other outcome reports through
     * sendUploadError and returns false.
     */
    public boolean uploadLayoutFile(File file, String signedUrl, String bookId) {
        Log.i(TAG, "uploadLayoutFile+");

        long startTime = System.currentTimeMillis();
        Request request = null;
        RequestBody requestBody = null;

        requestBody = RequestBody.create(MediaType.parse("application/json"), file);
        // Content-MD5 must match the bytes sent. The hash is computed from the same file as the
        // body, so the file must not change between hashing and sending.
        String md5 = fileToMD5(file.getAbsolutePath());
        if (md5 == null) {
            GPSManager.getInstance().sendUploadError(bookId, file.getName(), "Error", "File MD5 is null");
            return false;
        }
        request = new Request.Builder()
                .url(signedUrl)
                .addHeader("Content-MD5", md5)
                .put(requestBody)
                .build();

        try {
            okhttp3.Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadLayoutFile file = " + file.getName() + " size = " + file.length() + " response = " + response.code() + " time = " + timeTaken);

            if (response.isSuccessful()) {
                return true;
            } else {
                // log error...
                GPSManager.getInstance().sendUploadError(bookId, file.getName(), "HttpError", response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadLayoutFile file = " + file.getName() + " size = " + file.length() + " error >>> " + e.getMessage() + " time = " + timeTaken);
            GPSManager.getInstance().sendUploadError(bookId, file.getName(), "IOException", e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Returns the MD5 of the whole file as base64, or null on any failure, such as a missing file
     * or an unreadable stream. An empty file still yields a digest. NO_WRAP keeps the value on one
     * line, since a line break is not allowed inside a header value.
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns -1 at end of stream. A read of 0 bytes is skipped and the loop
            // continues.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            byte[] md5Bytes = digest.digest();
            return Base64.encodeToString(md5Bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    // A failure while closing is ignored, because the digest has already been
                    // produced or the method is already returning null.
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private boolean uploadFileToGPS(File file, String signedUrl, final boolean isThumbOrCover, String bookId) {
        Log.i(TAG, "uploadFileToGPS+ file = " + file.getName());
        long startTime = System.currentTimeMillis();

        Request request = null;
        RequestBody requestBody = null;

        // Same flow as uploadLayoutFile, with a JPEG body. It blocks the calling thread and
        // returns true only on success.
        requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
        String md5 = fileToMD5(file.getAbsolutePath());
        if (md5 == null) {
            GPSManager.getInstance().sendUploadError(bookId, file.getName(), "Error", "File MD5 is null");
            return false;
        }
        request = new Request.Builder()
                .url(signedUrl)
                .addHeader("Content-MD5", md5)
                .put(requestBody)
                .build();

        try {
            okhttp3.Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadFileToGPS file = " + file.getName() + " size = " + file.length() + " response = " + response.code() + " timeTaken = " + timeTaken);
            if (response.isSuccessful()) {
                return true;
            } else {
                // log error...
                GPSManager.getInstance().sendUploadError(bookId, file.getName(), "HttpError", response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadFileToGPS file = " + file.getName() + " size = " + file.length() + " error >>> " + e.getMessage() + " timeTaken = " + timeTaken);
            GPSManager.getInstance().sendUploadError(bookId, file.getName(), "IOException", e.getMessage());
            return false;
        }
        return false;
    }

    public StoryApplication getStoryApplication() {
        return  ((StoryApplication) getApplication());
    }

    private void prepareTextElements(List<CollectionMediaDescriptorDatabase.Page> textElements, ShoppingCartItem cartItem, int listSize) {
        try {
            Log.i(TAG, "prepareTextElements: +");

            PrintProject printProject = cartItem.getPrintProject();
            int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
            // Page size in pixels is mm × dpi / 25.4, rounded. For example, 210 mm at 300 dpi
            // gives 62 on the way to 2480.3, which rounds to 2480.
            double width = Math.round((dpi * ProductUtils.getWidthMMForProduct(printProject.getProduct())) / 25.4f);
            double height = Math.round((dpi * ProductUtils.getHeightMMForProduct(printProject.getProduct())) / 25.4f);

            File storagePath = getExternalFilesDir(null);
            File subFolder = new File(storagePath, cartItem.getBookId());
            // text images are written into a ".nomedia" folder
            File nomedia = new File(subFolder, ".nomedia");
            // mkdirs returns false when the folder already exists, so false is logged and not
            // treated as an error.
            boolean mkdirs = nomedia.mkdirs();
            Log.i(TAG, "prepareTextElements: subFolder.mkdirs = " + mkdirs);

            for (int i=0; i<textElements.size(); i++) {
                // a failing element is skipped, the rest are still rendered
                try {
                    String text = textElements.get(i).getText();
                    // The name is built from listSize and the index, so the same element in a
                    // later call with the same listSize overwrites the same file.
                    File fileTextPath = new File(nomedia, "text_" + listSize + "_" + i + ".png");
                    String absolutePath = fileTextPath.getAbsolutePath();

                    // The layout rect span is scaled by the page pixel size. For example, a span
                    // of 0.5 on a 2480 px wide page gives w = 1240.
                    int w = (int) (width * (textElements.get(i).getLayoutRect().getRight() - textElements.get(i).getLayoutRect().getLeft()));
                    int h = (int) (height * (textElements.get(i).getLayoutRect().getBottom() - textElements.get(i).getLayoutRect().getTop()));
                    Typeface typeface = null;
                    try {
                        // If the ixritra or its typeface cannot be loaded, typeface stays null
                        // and rendering still goes ahead.
                        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
                        typeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    Float fontSize = 0f;
                    int textColor = textElements.get(i).getTextColor();
                    Log.i(TAG, "prepareTextElements: fileTextPath: " + absolutePath + ", width: " + w  + ", height: " + h + ", typeface: " + typeface + ", fontSize: " + fontSize + ", textColor: " + textColor);
                    TextRenderer.getInstance().render(text, absolutePath, Layout.Alignment.ALIGN_CENTER, w, h, 0, typeface, fontSize, textColor, 0.9f);
                    textElements.get(i).setFilePath(absolutePath);
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, textElements.get(i));

                    // add to files to be uploaded...
                    UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileTextPath.getName());
                    // uploadInfoMap is keyed by file name, so an element rendered again is not
                    // added a second time to fileInfos or files. The MD5 stored the first time is
                    // kept.
                    if (uploadInfo == null) {
                        uploadInfo = new UploadInfo();
                        uploadInfo.setFile(fileTextPath);
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setName(fileTextPath.getName());
                        fileInfo.setMd5(fileToMD5(fileTextPath.getAbsolutePath()));
                        cartItem.getFileInfos().add(fileInfo);
                        cartItem.getFiles().add(fileTextPath.getAbsolutePath());
                        cartItem.getUploadInfoMap().put(fileTextPath.getName(), uploadInfo);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            Log.i(TAG, "prepareTextElements: -");
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }
}
