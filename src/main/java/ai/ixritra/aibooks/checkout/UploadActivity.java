package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.RegisterUploadRequest;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.view.CircularProgressBar;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.gps.GetFilesRequest;
import ai.dalridex.ixritra.gps.GetFilesResponse;
import ai.dalridex.ixritra.gps.UploadInfo;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.gson.Gson;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.gps.GpsClient;
import com.puppibook.app.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadActivity extends AppCompatActivity {

  private static final String TAG = "UploadActivity";
  private static final boolean UPLOAD_TO_GPS = true;
  /**
   * These timeouts are in seconds. The write timeout of 180 is three times the connect and read
   * timeouts.
   */
  private static final long CONNECT_TIMEOUT = 60;
  private static final long WRITE_TIMEOUT = 180;
  private static final long READ_TIMEOUT = 60;


  private ConstraintLayout frmUploadProgress;
  private ConstraintLayout frmConfirmation;

  private CircularProgressBar progressBar;

  /**
   * At most three files upload at once, across all cart items, because every UploadFileTask runs
   * on this fixed pool of three threads.
   */
  private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);

  private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
  private List<String> yearMonthList = new ArrayList<>();
  private String orderId;
  private OkHttpClient okHttpClient;
  private boolean connectionLost;
  private MvEffects mvEffects;

  /**
   * onAvailable resumes only after onLost has set connectionLost, so the first onAvailable that
   * comes with registering the callback does not restart anything.
   */
  ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable( @NonNull Network network ) {
      if (connectionLost) {
        resumeUploads();
      }
    }

    @Override
    public void onLost( @NonNull Network network ) {
      connectionLost = true;
      Log.i(TAG, "onLost: shoppingCartItems.size = " + shoppingCartItems.size());
      for (ShoppingCartItem cartItem : shoppingCartItems) {
        Log.i(TAG, "onLost: cartItem state = " + cartItem.getState());
        // Completed and reorder items keep their state. Every other item is paused and its layout
        // flag cleared, so the layout is sent again after resuming.
        if (cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED && cartItem.getState()!= ShoppingCartItem.State.REORDER_ITEM) {
          cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
          cartItem.setLayOutUploaded(false);
        }
      }
    }
  };

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_upload_v2);

    Window window = getWindow();
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(getColor(R.color.colorCartPageBG));

    // After the activity is recreated, the product map can be empty, so it is reloaded from cache.
    if (savedInstanceState != null) {
      if (ProductUtils.getProductMap().isEmpty()) {
        ProductUtils.loadProductsFromCache(this);
      }
    }

    // Throwable is caught so that a failure to get the token cannot stop the screen from opening.
    try {
      if (GpsClient.getFirebaseTokenId() == null) {
        Log.i(TAG, "onCreate: GpsClient.getFirebaseTokenId() is null! getDeviceTokenId again!");
        getStoryApplication().getDeviceTokenId(this);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    progressBar = findViewById(R.id.progress_circular);

    frmUploadProgress = findViewById(R.id.frm_upload_progress);
    frmConfirmation = findViewById(R.id.frm_confirmation);

    orderId = getIntent().getStringExtra("orderId");

    TextView orderNumber = findViewById(R.id.txt_order_number);
    // If the "orderId" extra is missing, String.format prints "null" after the '#'.
    orderNumber.setText(String.format("%s #%s", getString(R.string.txt_order), orderId));

    View btnOk = findViewById(R.id.btn_ok);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "onClick: Ok");
        Intent intent = new Intent();
        // The caller gets the same order id back along with RESULT_OK.
        intent.putExtra("orderId", orderId);
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    });

    okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .build();

    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // registerDefaultNetworkCallback exists only from API 24. Older devices track any network that
    // has the INTERNET capability.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }
    else {
      NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
      connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    // File preparation runs on the shared AsyncTask pool, separate from the three upload threads.
    new PrepareFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    try {
      // unregisterNetworkCallback throws if the callback was never registered, and that must not
      // break teardown.
      ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      connectivityManager.unregisterNetworkCallback(networkCallback);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void resumeUploads() {
    Log.i(TAG, "resumeUploads: shoppingCartItems.size = " + shoppingCartItems.size());
    for (ShoppingCartItem cartItem : shoppingCartItems) {
      Log.i(TAG, "resumeUploads: cartItem state = " + cartItem.getState());

      if (cartItem.getState() == ShoppingCartItem.State.UPLOAD_PAUSED) {
        cartItem.setState(ShoppingCartItem.State.UPLOADING_FILES);
        getFileList(cartItem);
      }

      // Callbacks are attached again on every item, not only paused ones, so each finished file
      // still triggers checkUploadProgress.
      Set<String> keys = cartItem.getUploadInfoMap().keySet();
      for (String key : keys) {
        UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
        if (uploadInfo != null) {
          uploadInfo.setCallback( new UploadInfo.Callback() {
            @Override
            public void onCompleted() {
              checkUploadProgress();
            }
          });
        }
      }
    }
  }

  public void getFileList( final ShoppingCartItem cartItem ) {
    Log.i(TAG, "getFileList+");

    Log.i(TAG, "getFileList: files.size = " + cartItem.getFiles().size());
    Log.i(TAG, "getFileList: fileInfos.size = " + cartItem.getFileInfos().size());

    // The upload map is rebuilt here, keyed by bare file name. Entries from an earlier run are
    // replaced, so their completed flag, signed URL and file key are reset. Two paths with the
    // same file name share one entry, and the later path wins.
    List<String> fileNames = new ArrayList<>();
    List<String> files = cartItem.getFiles();
    for (String filePath : files) {
      File file = new File(filePath);
      fileNames.add(file.getName());

      UploadInfo uploadInfo = new UploadInfo();
      uploadInfo.setFile(file);
      cartItem.getUploadInfoMap().put(file.getName(), uploadInfo);
    }

    GetFilesRequest getFilesRequest = new GetFilesRequest();
    getFilesRequest.setFiles(fileNames);

    String method = "getFileList";
    cartItem.appendLogLine(method, "status", "started");
    logDeviceState(method, cartItem);
    cartItem.appendLogLine(method, "cartItem state", cartItem.getState().toString());
    cartItem.appendLogLine(method, "fileCount", fileNames.size());

    Gson gson = new Gson();
    cartItem.appendLogLine(method, "fileNames", gson.toJson(fileNames));

    GPSManager gpsManager = GPSManager.getInstance();
    gpsManager.pushLog(cartItem.getBookId(),cartItem.getLog());

    gpsManager.getGpsInterface().getFileList(gpsManager.getGpsAuth(), cartItem.getBookId(), getFilesRequest).enqueue( new Callback<GetFilesResponse>() {
      @Override
      public void onResponse( @NonNull Call<GetFilesResponse> call, @NonNull Response<GetFilesResponse> response ) {
        Log.i(TAG, "getFileList:onResponse: " + response);

        cartItem.appendLogLine(method, "onResponse code", response.code());

        if (response.isSuccessful()) {
          GetFilesResponse getFilesResponse = response.body();

          Log.i(TAG, "getFileList:onResponse: getFilesResponse = " + getFilesResponse);

          // A successful response with no body does nothing further, and no log is pushed.
          if (getFilesResponse != null) {
            List<String> uploadedFiles = getFilesResponse.getFound();
            List<String> missingFiles = getFilesResponse.getMissing();

            Log.i(TAG, "getFileList:onResponse: uploadedFiles.size = " + uploadedFiles.size());
            Log.i(TAG, "getFileList:onResponse: missingFiles.size = " + missingFiles.size());

            cartItem.appendLogLine(method, "missingFiles count", missingFiles.size());
            cartItem.appendLogLine(method, "missingFiles", missingFiles.toString());

            cartItem.appendLogLine(method, "uploadedFiles count", uploadedFiles.size());
            cartItem.appendLogLine(method, "uploadedFiles", uploadedFiles.toString());

            cartItem.appendLogLine(method, "status", "completed");
            gpsManager.pushLog(cartItem.getBookId(),cartItem.getLog());

            // Names the server reports as found are marked completed. Found names with no map
            // entry are ignored.
            for (String uploadedFile : uploadedFiles) {
              UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(uploadedFile);
              if (uploadInfo != null) {
                uploadInfo.setCompleted(true); // already uploaded.
              }
            }

            // An empty missing list needs no registration, so only progress is rechecked.
            if (missingFiles.isEmpty()) {
              checkUploadProgress();
            }
            else {
              registerUploads(cartItem);
            }
          }
        }
        else
        {
          gpsManager.pushLog(cartItem.getBookId(),cartItem.getLog());
        }
      }

      @Override
      public void onFailure( @NonNull Call<GetFilesResponse> call, @NonNull Throwable t ) {
        Log.i(TAG, "getFileList:onFailure: " + t.getMessage());

        cartItem.appendLogLine(method, "onFailure", t.getMessage());

        gpsManager.pushLog(cartItem.getBookId(),cartItem.getLog());
      }
    });
  }

  private void registerUploads( final ShoppingCartItem cartItem ) {
    Log.i(TAG, "registerUploads+");

    cartItem.setState(ShoppingCartItem.State.UPLOADING_FILES);

    List<FileInfo> fileInfos = new ArrayList<>();
    for (FileInfo fileInfo : cartItem.getFileInfos()) {
      UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileInfo.getName());
      // Files are filtered on a missing fileKey, not on the completed flag. A file the server
      // already reported as found but that has no fileKey is still registered. A name with no map
      // entry is skipped.
      if ( (uploadInfo != null) && (uploadInfo.getFileKey() == null) ) {
        fileInfos.add(fileInfo);
      }
    }

    Log.i(TAG, "registerUploads cartItem fileInfos.size = " + cartItem.getFileInfos().size());
    Log.i(TAG, "registerUploads register fileInfos.size = " + fileInfos.size());

    String method = "registerUploads";
    cartItem.appendLogLine(method, "files count", fileInfos.size());

    // With nothing to register, no request is sent and uploadFiles is not called. The item stays
    // in UPLOADING_FILES.
    if (fileInfos.size() > 0) {
      GPSManager gpsManager = GPSManager.getInstance();

      RegisterUploadRequest registerUploadRequest = new RegisterUploadRequest();
      registerUploadRequest.setRegion(gpsManager.getRegion());
      registerUploadRequest.setFiles(fileInfos);

      gpsManager.getGpsInterface().registerUploads(gpsManager.getGpsAuth(), cartItem.getBookId(), registerUploadRequest).enqueue( new Callback<ResponseBody>() {
        @Override
        public void onResponse( @NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response ) {
          Log.i(TAG, "registerUploads:onResponse: response = " + response);

          cartItem.appendLogLine(method, "onResponse code", response.code());

          if (response.isSuccessful()) {
            try {
              String body = response.body().string();

              JSONObject jsonObject = new JSONObject(body);
              Iterator<String> keys = jsonObject.keys();
              while (keys.hasNext()) {
                String fileName = keys.next();
                Log.i(TAG, "registerUploads:onResponse: file = " + fileName);
                // Only object values are read, and other keys in the response are ignored. If
                // "signedUrl" or "fileKey" is absent, get throws JSONException, which skips
                // uploadFiles for the whole item.
                if (jsonObject.get(fileName) instanceof JSONObject) {
                  JSONObject fileObject = (JSONObject) jsonObject.get(fileName);
                  String signedUrl = (String) fileObject.get("signedUrl");
                  String fileKey = (String) fileObject.get("fileKey");

                  // the signed URL grants upload access, so only its presence is logged
                  Log.d(TAG, "registerUploads:onResponse: signedUrl received = " + (signedUrl != null));
                  Log.d(TAG, "registerUploads:onResponse: fileKey = " + fileKey);
                  UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileName);
                  if (uploadInfo != null) {
                    uploadInfo.setSignedUrl(signedUrl);
                    uploadInfo.setFileKey(fileKey);
                  }
                }
              }

              Log.i(TAG, "registerUploads:onResponse:: uploadInfoMap.size = " + cartItem.getUploadInfoMap().keySet().size());

              uploadFiles(cartItem);
            }
            catch (IOException | JSONException e) {
              e.printStackTrace();
            }
          }
          else
          {
              gpsManager.pushLog(cartItem.getBookId(),cartItem.getLog());
          }
        }

        @Override
        public void onFailure( @NonNull Call<ResponseBody> call, @NonNull Throwable t ) {
          Log.i(TAG, "registerUploads:onFailure: error = " + t.getMessage());
          cartItem.appendLogLine(method, "onFailure", t.getMessage());
          gpsManager.pushLog(cartItem.getBookId(),cartItem.getLog());
        }
      });
    }
  }

  private void uploadFiles( final ShoppingCartItem cartItem ) {
    Log.i(TAG, "uploadFiles cartItem = " + cartItem.getBookId());

    String method = "uploadFiles";
    cartItem.appendLogLine(method, "status", "started");
    logDeviceState(method, cartItem);

    // Progress is checked before any task starts, so files that are already complete show up at
    // once.
    checkUploadProgress();

    Set<String> keys = cartItem.getUploadInfoMap().keySet();
    for (String key : keys) {
      UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
      if (uploadInfo != null) {
        // The callback is set before the task is started, so a fast completion cannot be missed.
        uploadInfo.setCallback( new UploadInfo.Callback() {
          @Override
          public void onCompleted() {
            checkUploadProgress();
          }
        });

        Log.i(TAG, "uploadFiles: file = " + key + " uploaded = " + uploadInfo.isCompleted());

        // Each already-completed file triggers its own progress check. A completed item therefore
        // checks once per file.
        if (uploadInfo.isCompleted()) {
          checkUploadProgress();
        }
        else {
          UploadFileTask uploadFileTask = new UploadFileTask( uploadInfo);
          uploadFileTask.setCartItem(cartItem);
          uploadFileTask.executeOnExecutor(threadPoolExecutor);
        }
      }
    }
  }
}
