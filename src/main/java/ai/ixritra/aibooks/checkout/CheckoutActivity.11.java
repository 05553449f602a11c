package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.fragment.UploadProgressFragment;
import ai.ixritra.aibooks.checkout.gps.AssetsCompletedRequest;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.dalridex.ixritra.gps.GetFilesRequest;
import ai.dalridex.ixritra.gps.GetFilesResponse;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.GetReferralRequest;
import ai.dalridex.ixritra.opencart.item.ResponseGetReferral;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.utils.SharedPrefManager;
import android.app.ProgressDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.dranoto.v3.effect.MvEffects;
import com.puppibook.app.R;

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

public class CheckoutActivity extends AppCompatActivity {

    private static final String TAG;
    public ProgressDialog mProgressDialog;



    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
    private MvEffects mvEffects;

    private TextView txtUploadProgress;
    private ProgressBar progressBarUpload;
    private FrameLayout frmUploadProgress;

    String validRefCode;
    private SharedPrefManager sharedPrefManager;

    private OkHttpClient okHttpClient;
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);


    /**
     * Builds an UploadInfo for each local file, then asks the server which names it already has.
     * Found files are marked completed. If nothing is missing it goes straight to the progress
     * check, otherwise it calls registerUploads. A non-2xx response, a null body or a network
     * failure only pushes the log, with no retry or state change.
     */
    public void getFileList(final ShoppingCartItem cartItem){
        Log.i(TAG, "getFileList+");

        Log.i(TAG, "getFileList: files.size = " + cartItem.getFiles().size());
        Log.i(TAG, "getFileList: fileInfos.size = " + cartItem.getFileInfos().size());

        List<String> fileListFileNames = new ArrayList<>();
        for (String s : cartItem.getFiles()) {
            File file = new File(s);
            fileListFileNames.add(file.getName());

            UploadInfo uploadInfo = new UploadInfo();
            uploadInfo.setFile(file);

            // Entries are keyed by bare file name because the server answers with names, not
            // paths. Two paths with the same name share one entry, and the last one wins.
            cartItem.getUploadInfoMap().put(file.getName(), uploadInfo);
        }

        final GPSManager gpsManager = GPSManager.getInstance();
        GetFilesRequest request = new GetFilesRequest();
        request.setFiles(fileListFileNames);

        cartItem.appendLogLine("getFileList", "status", "started");
        logDeviceState("getFileList", cartItem);

        cartItem.appendLogLine("getFileList", "cartItem state", cartItem.getState().toString());
        cartItem.appendLogLine("getFileList", "fileCount", fileListFileNames.size());

        cartItem.appendLogLine("getFileList", "fileNames",new Gson().toJson(fileListFileNames));

        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

        gpsManager.getGpsInterface().getFileList(gpsManager.getGpsAuth(), cartItem.getBookId(), request).enqueue(new Callback<GetFilesResponse>() {
            @Override
            public void onResponse(Call<GetFilesResponse> call, Response<GetFilesResponse> response) {
                Log.i(TAG, "getFileList:onResponse: " + response);

                cartItem.appendLogLine("getFileList", "onResponse code", response.code());

                if(response.isSuccessful()){
                    GetFilesResponse getFilesResponse = response.body();

                    Log.i(TAG, "getFileList:onResponse: getFilesResponse = " + getFilesResponse);

                    if(getFilesResponse != null){
                        List<String> uploadedFiles = getFilesResponse.getFound();
                        List<String> missingFiles = getFilesResponse.getMissing();

                        Log.i(TAG, "getFileList:onResponse: uploadedFiles.size = " + uploadedFiles.size());
                        Log.i(TAG, "getFileList:onResponse: missingFiles.size = " + missingFiles.size());

                        cartItem.appendLogLine("getFileList", "missingFiles count", missingFiles.size());
                        cartItem.appendLogLine("getFileList", "missingFiles", missingFiles.toString());
                        cartItem.appendLogLine("getFileList", "uploadedFiles count", uploadedFiles.size());
                        cartItem.appendLogLine("getFileList", "uploadedFiles", uploadedFiles.toString());

                        cartItem.appendLogLine("getFileList", "status", "completed");
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

                        for (String uploadedFile : uploadedFiles) {
                            UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(uploadedFile);
                            // Names the server reports that are not in the map are ignored.
                            if(uploadInfo != null){
                                uploadInfo.setCompleted(true);
                            }
                        }
                        if(missingFiles.isEmpty()){
                            checkUploadProgress();
                        } else {
                            registerUploads(cartItem);
                        }
                    }
                } else {
                    gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                }
            }

            @Override
            public void onFailure(Call<GetFilesResponse> call, Throwable t) {
                Log.i(TAG, "getFileList:onFailure: " + t.getMessage());
                cartItem.appendLogLine("getFileList", "onFailure", t.getMessage());
                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
            }
        });
    }



    /**
     * Uses the simple class name as the tag, which lookups by tag rely on, and adds the change to
     * the back stack so Back returns to the previous screen. commit() throws IllegalStateException
     * once state is saved. That exception is caught and logged, and the fragment is then not
     * shown.
     */
    public void replaceFragment(final Fragment newFragment) {

        String newFragmentName = newFragment.getClass().getSimpleName();

        Log.i(TAG, "replaceFragment: newFragment name = " + newFragmentName);

        try{
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

            fragmentTransaction.replace(R.id.fragment_container, newFragment, newFragmentName);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e){
            Log.i(TAG, "replaceFragment: error = " + e.getMessage());
        }
    }

    public void replaceFragmentAllowStateLoss(final Fragment newFragment) {

        String newFragmentName = newFragment.getClass().getSimpleName();

        Log.i(TAG, "replaceFragmentAllowStateLoss: newFragment name = " + newFragmentName);

        try{
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

            fragmentTransaction.replace(R.id.fragment_container, newFragment, newFragmentName);
            fragmentTransaction.addToBackStack(null);
            // Does not throw after state is saved, but this transaction can be lost if the
            // activity is later restored.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e){
            Log.i(TAG, "replaceFragmentAllowStateLoss: error = " + e.getMessage());
        }
    }

    /**
     * Unlike the replace variants, this has no animation, no back-stack entry and no exception
     * handling.
     */
    public void addFragment(final Fragment newFragment) {

        String newFragmentName = newFragment.getClass().getSimpleName();

        Log.i(TAG, "addFragment: newFragment name = " + newFragmentName);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.add(R.id.fragment_container, newFragment, newFragmentName);
        fragmentTransaction.commit();
    }


    /**
     * The dialog is created once and reused. It cannot be cancelled by Back or by touching outside
     * it, so hideProgressDialog must be called.
     */
    public void showProgressDialog() {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);

            }
            mProgressDialog.show();
        } catch (Exception e){
            Log.i(TAG, "showProgressDialog: " + e.getMessage());
        }
    }

    public void hideProgressDialog() {
        try {
            if (null != mProgressDialog && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e){
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * REORDER_ITEM counts as done because it is accepted alongside UPLOADING_COMPLETED. An empty
     * cart returns true.
     */
    public boolean allUploadsCompleted(){
        Log.i(TAG, "allUploadsCompleted:");

        Log.i(TAG, "allUploadsCompleted: shoppingCartItems.size = " + shoppingCartItems.size());
        boolean allCompleted = true;
        for (ShoppingCartItem cartItem : shoppingCartItems) {
            Log.i(TAG, "allUploadsCompleted: cartItem.getState = " + cartItem.getState());
            if(cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED
                    && cartItem.getState() != ShoppingCartItem.State.REORDER_ITEM){
                allCompleted = false;
            }
        }
        return allCompleted;
    }

    /**
     * Returns the fraction of completed files across all items. Example: 3 of 12 files done gives
     * 0.25.
     */
    public float getUploadProgress(){
        int uploadCount = 0;
        int totalCount = 0;
        for(ShoppingCartItem cartItem : shoppingCartItems){
            int totalFilesToUpload = cartItem.getUploadInfoMap().size();
            for(String fileName : cartItem.getUploadInfoMap().keySet()){
                UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileName);
                if(uploadInfo != null && uploadInfo.isCompleted()){
                    uploadCount++;
                }
            }
            totalCount += totalFilesToUpload;
        }

        return uploadCount * 1.0f / totalCount;
    }

    private void initEffects(){
        if(null == mvEffects){
            mvEffects = new MvEffects();
            mvEffects.init();
        }
    }

    /**
     * Effects are released on every pause. getEffectsInstance creates them again on demand.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unInitEffects();
        saveCartState();
    }
    private void unInitEffects(){
        if(null != mvEffects){
            mvEffects.unInit();
        }
        mvEffects = null;
    }

    /**
     * Creates and initialises the instance lazily, so callers never get null after a pause.
     */
    public MvEffects getEffectsInstance(){
        initEffects();
        return mvEffects;
    }

    /**
     * Returns the Base64 of the raw 16-byte digest, not a hex string, which is the form the
     * Content-MD5 header carries. Any error, such as a missing or unreadable file, returns null.
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read() returns -1 at end of stream, which ends the loop. A read of 0 bytes adds
            // nothing to the digest.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return Base64.encodeToString(md5Bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Counts completed files across all cart items, updates the banner and the progress fragment,
     * and hides the banner once every item is done. An item with zero files counts as fully
     * uploaded, because 0 == 0.
     */
    public void checkUploadProgress(){
        Log.i(TAG, "checkUploadProgress+");
        int totalCount = 0;
        int uploadCount = 0;
        for(ShoppingCartItem cartItem : shoppingCartItems){
            int totalFilesToUpload = cartItem.getUploadInfoMap().size();
            int currCount = 0;
            for(String fileName : cartItem.getUploadInfoMap().keySet()){
                UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileName);
                if(uploadInfo != null && uploadInfo.isCompleted()){
                    currCount++;
                    uploadCount++;
                }
            }
            totalCount += totalFilesToUpload;

            if(currCount == totalFilesToUpload){
                cartItem.appendLogLine("uploadFiles", "state", "completed");

                logDeviceState("uploadFiles", cartItem);
                // This runs for every fully uploaded item on each call, not only the first time
                // that item completes.
                registerLayout(cartItem);
            } else {
                // Example: 30 files gives n = 5, so a log is pushed at 5, 10, 15 and so on. 200
                // files gives n = 20. Because n is at least 5 in both branches, the modulo never
                // divides by zero.
                int n; //push the log every n uploaded files
                if(totalFilesToUpload < 50){
                    n = 5;
                } else {
                    n = totalFilesToUpload / 10;
                }
                // currCount > 0 keeps a push from happening before any file has finished.
                if(currCount > 0 && currCount % n == 0){
                    cartItem.appendLogLine("uploadFiles", "progress", currCount + "/" + totalFilesToUpload);
                    logDeviceState("uploadFiles", cartItem);
                    GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());
                }
            }
        }

        Log.i(TAG, "checkUploadProgress: progress = uploadCount = " + uploadCount + " totalCount = " + totalCount);

        txtUploadProgress.setText(String.format(getString(R.string.txt_uploading_photos_progress), uploadCount, totalCount));
        progressBarUpload.setMax(totalCount);
        progressBarUpload.setProgress(uploadCount);

        // This lookup works because replaceFragment tags each fragment with its simple class name.
        UploadProgressFragment fragment = (UploadProgressFragment)getSupportFragmentManager().findFragmentByTag("UploadProgressFragment");
        if(fragment != null && fragment.isVisible()){
            float progress = uploadCount * 1.0f / totalCount;
            Log.i(TAG, "checkUploadProgress: progress = " + progress);

            fragment.onProgressUpdate(progress);
        }

        boolean allUploadsCompleted = allUploadsCompleted();
        Log.i(TAG, "checkUploadProgress: allUploadsCompleted = " + allUploadsCompleted);

        if(allUploadsCompleted){
            frmUploadProgress.setVisibility(View.GONE);
            if(fragment != null && fragment.isVisible()){
                fragment.onUploadCompleted();
            }
        } else {
            // When the progress fragment is visible it shows the progress itself, so the banner is
            // hidden to avoid showing it twice.
            if(fragment != null && fragment.isVisible()){
                frmUploadProgress.setVisibility(View.GONE);
            } else {
                frmUploadProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tells the server that all assets for this book are in. On success the item becomes
     * UPLOADING_COMPLETED and progress is re-checked. Any other response sets UPLOADING_ERROR.
     * Only a 500 whose error body is present is retried, and at most 5 times per item.
     */
    private void assetsCompleted(final ShoppingCartItem cartItem){
        Log.i(TAG, "assetsCompleted bookId = " + cartItem.getBookId());

        final GPSManager gpsManager = GPSManager.getInstance();

        AssetsCompletedRequest request = new AssetsCompletedRequest();
        request.setRegion(gpsManager.getRegion());
        request.setBookId(cartItem.getBookId());

        cartItem.appendLogLine("assetsCompleted", "bookId", cartItem.getBookId());

        gpsManager.getGpsInterface().assetsCompleted(gpsManager.getGpsAuth(), request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.i(TAG, "assetsCompleted:onResponse: response = " + response);

                cartItem.appendLogLine("assetsCompleted", "onResponse code", response.code());
                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

                if(response.isSuccessful()){
                    cartItem.setState(ShoppingCartItem.State.UPLOADING_COMPLETED);
                    checkUploadProgress();
                } else {
                    cartItem.setState(ShoppingCartItem.State.UPLOADING_ERROR);
                    if(response.code() == 500){
                        Log.i(TAG, "assetsCompleted:onResponse: uploadRetryCount = " + cartItem.getUploadRetryCount());

                        // This count is per cart item and is never reset here.
                        if(cartItem.getUploadRetryCount() < 5){
                            try{
                                ResponseBody responseBody = response.errorBody();
                                if(responseBody != null){
                                    // The retry count goes up before the body is parsed, so a body
                                    // that fails to parse still uses up one of the 5 retries.
                                    cartItem.increaseUploadRetryCount();
                                    cartItem.setLayOutUploaded(false);

                                    // string() consumes the error body, so it can be read only
                                    // once.
                                    String error = responseBody.string();

                                    JSONObject jsonObject = new JSONObject(error);
                                    JSONObject errorObj = (JSONObject)jsonObject.get("error");
                                    // If the error body lists missing names, only those files are
                                    // uploaded again. Without that list, the layout is registered
                                    // again instead.
                                    if(errorObj.has("missing")){
                                        JSONArray missingFiles = errorObj.getJSONArray("missing");
                                        for (int i = 0; i < missingFiles.length(); i++) {
                                            String s = missingFiles.getString(i);
                                            Log.i(TAG, "assetsCompleted:onResponse: missingFile = " + s);

                                            UploadInfo info = cartItem.getUploadInfoMap().get(s);
                                            if(info != null){
                                                // The file is reset to not completed before its
                                                // re-upload, so the progress counts drop back until
                                                // the upload finishes.
                                                info.setCompleted(false);

                                                UploadFileTask uploadFileTask = new UploadFileTask(info);
                                                uploadFileTask.setCartItem(cartItem);
                                                // Re-uploads share the 3-thread pool, so at most 3
                                                // run at once.
                                                uploadFileTask.executeOnExecutor(threadPoolExecutor);
                                            }
                                        }
                                    } else {
                                        registerLayout(cartItem);
                                    }
                                }
                            }catch (Exception e){
                                Log.i(TAG, "assetsCompleted:onResponse: error = " + e.getMessage());
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "assetsCompleted:onResponse: error = " + t.getMessage());

                cartItem.appendLogLine("assetsCompleted", "onFailure", t.getMessage());
                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
            }
        });
    }

    /**
     * Sets validRefCode only when the server marks the stored code as valid. With no current user
     * nothing is sent, and failures leave validRefCode unchanged.
     */
    public void checkReferral(int order_id){
        User user = OpenCartManager.getCurrentUser(this);
        if (null != user){

            GetReferralRequest request = new GetReferralRequest();
            request.setKey("YOUR_API_KEY");
            request.setEmail(user.getEmail());
            request.setCode(sharedPrefManager.getRefId());
            request.setOrderId(order_id);

            OpenCartManagerV2.getInstance().getOpenCartInterface().getReferral(request).enqueue(new Callback<ResponseGetReferral>() {
                @Override
                public void onResponse(Call<ResponseGetReferral> call, Response<ResponseGetReferral> response) {
                    Log.i("ResponseCheckCode" , response.code() + ":" + response.message());
                    if (response.isSuccessful()){
                        if (response.body().getValid()){
                            validRefCode = sharedPrefManager.getRefId();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseGetReferral> call, Throwable t) {
                }
            });

        }
    }




    /**
     * Runs the PUT synchronously with execute(), so it blocks the calling thread and must not be
     * called on the main thread. It returns true only for a 2xx response. Every failure (no MD5,
     * an HTTP error or an IOException) is reported through sendUploadError and then returns false.
     */
    private boolean uploadFileToGPS(File file, String url, final boolean isCover, String bookId){
        Log.i(TAG, "uploadFileToGPS+ file = " + file.getName());
        long startTime = System.currentTimeMillis();

        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);

        // The digest is computed before the request is built so the server can check the body
        // against the Content-MD5 header.
        String fileMd5 = fileToMD5(file.getAbsolutePath());
        if(fileMd5 == null){
            final GPSManager gpsManager = GPSManager.getInstance();
            gpsManager.sendUploadError(bookId, file.getName(), "Error", "File MD5 is null");
            return false;
        }

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-MD5", fileMd5)
                .put(requestBody)
                .build();

        try {
            okhttp3.Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadFileToGPS file = " + file.getName() + " size = " + file.length() + " response = " + response.code() + " timeTaken = " + timeTaken);

            if(response.isSuccessful()){
                return  true;
            } else {
                final GPSManager gpsManager = GPSManager.getInstance();
                gpsManager.sendUploadError(bookId, file.getName(), "HttpError", response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadFileToGPS file = " + file.getName() + " size = " + file.length() + " error >>> " + e.getMessage() + " timeTaken = " + timeTaken);
            final GPSManager gpsManager = GPSManager.getInstance();
            gpsManager.sendUploadError(bookId, file.getName(), "IOException", e.getMessage());
        }
        return false;
    }

    /**
     * Same flow as uploadFileToGPS but for the JSON layout file. It is synchronous too, and
     * returns true only on 2xx.
     */
    public boolean uploadLayoutFile(File file, String url, String bookId){
        Log.i(TAG, "uploadLayoutFile+");
        long startTime = System.currentTimeMillis();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), file);

        String fileMd5 = fileToMD5(file.getAbsolutePath());
        if(fileMd5 == null){
            final GPSManager gpsManager = GPSManager.getInstance();
            gpsManager.sendUploadError(bookId, file.getName(), "Error", "File MD5 is null");
            return false;
        }

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-MD5", fileMd5)
                .put(requestBody)
                .build();

        try {
            okhttp3.Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            long timeTaken = System.currentTimeMillis() - startTime;

            Log.i(TAG, "uploadLayoutFile file = " + file.getName() + " size = " + file.length() + " response = " + response.code() + " time = " + timeTaken);
            if(response.isSuccessful()){
                return true;
            } else {
                final GPSManager gpsManager = GPSManager.getInstance();
                gpsManager.sendUploadError(bookId, file.getName(), "HttpError", response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadLayoutFile file = " + file.getName() + " size = " + file.length() + " error >>> " + e.getMessage() + " time = " + timeTaken);

            final GPSManager gpsManager = GPSManager.getInstance();
            gpsManager.sendUploadError(bookId, file.getName(), "IOException", e.getMessage());
        }
        return false;
    }
}
