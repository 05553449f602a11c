/*
 * Prepares every file an order needs, uploads it through GPSManager's interface and then shows the
 * confirmation frame. PrepareFilesTask builds one ShoppingCartItem per book id on a background
 * thread. For each item it renders or collects the images, records them in the item's file lists
 * and upload map, writes a product_<bookId>.json layout and calls getFileList. Files the server
 * lacks are registered for signed URLs and sent by UploadFileTask on a three-thread pool.
 * checkUploadProgress then registers and uploads the layout, and a successful assetsCompleted
 * marks the item completed, while a network callback pauses items when the network is lost and
 * resumes them when it returns.
 */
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
import java.util.concurrent.CopyOnWriteArrayList;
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
import ai.ixritra.aibooks.database.PrintItem;
import ai.ixritra.aibooks.database.PrintProject;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import com.google.gson.GsonBuilder;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Template;
import java.io.FileOutputStream;
import ai.ixritra.aibooks.calendar.Utils;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Color;
import android.text.Layout;
import androidx.appcompat.widget.ViewUtils;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.model.ElementV2;
import com.dranoto.v3.gps.model.ProductV2;
import com.dranoto.v3.gps.model.SurfaceV2;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Year;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;
import ai.ixritra.aibooks.checkout.gps.RegisterCoverUploadRequest;
import ai.ixritra.aibooks.products.item.Relative;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.dranoto.asset.ixritra.ui.screen.IxriTraPageAdapterV3;
import ai.dalridex.ixritra.gps.GpsPage;
import android.util.Size;
import com.dranoto.v3.text.TextRenderer;
import java.util.HashMap;
import java.util.Map;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.gps.utils.GpsLogger;
import ai.ixritra.aibooks.checkout.gps.AssetsCompletedRequest;
import ai.ixritra.aibooks.checkout.gps.RegisterLayoutUploadRequest;
import ai.dalridex.ixritra.story.StoryApplication;
import android.graphics.Typeface;
import android.util.Base64;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONArray;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;
import com.dranoto.lb.NativeLayoutBuilder;
import java.util.Arrays;
import java.util.Locale;

/**
 * The fields are shared by the main thread, the PrepareFilesTask thread, the upload pool and the
 * network callback. onBackPressed does nothing, so the screen is left only through btn_ok, which
 * returns the order id with RESULT_OK.
 */
public class UploadActivity extends AppCompatActivity {

  private static final String TAG = "UploadActivity";
  private static final boolean UPLOAD_TO_GPS = true;
  /**
   * Timeouts in seconds for okHttpClient, which performs the signed-URL PUTs. The 180 s write
   * timeout bounds how long one whole file body may take to send; connect and read each allow 60
   * s.
   */
  private static final long CONNECT_TIMEOUT = 60;
  private static final long WRITE_TIMEOUT = 180;
  private static final long READ_TIMEOUT = 60;


  /**
   * Shown while uploads run; checkUploadProgress hides it and shows frmConfirmation once
   * allUploadsCompleted returns true.
   */
  private ConstraintLayout frmUploadProgress;
  private ConstraintLayout frmConfirmation;

  /**
   * Receives the uploaded fraction, 0 to 1, from checkUploadProgress. The template and calendar
   * builders also read its layout direction to swap left and right text alignment.
   */
  private CircularProgressBar progressBar;

  /**
   * Runs UploadFileTask and UploadLayoutTask, so at most three PUTs run at once and the rest
   * queue. onDestroy shuts it down, and uploadFiles checks isShutdown before submitting because a
   * shut-down executor rejects new work.
   */
  private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);

  /**
   * PrepareFilesTask appends items on a background thread while the main thread and the network
   * callback iterate the list. A CopyOnWriteArrayList iterator walks a snapshot, so those loops
   * never meet a ConcurrentModificationException.
   */
  private List<ShoppingCartItem> shoppingCartItems = new CopyOnWriteArrayList<>();
  /**
   * Holds one "year_MM_SS" string per calendar month. Each prepareLayoutFileForCalendar call
   * rebuilds it, and GRID assets read it by surface position.
   */
  private List<String> yearMonthList = new ArrayList<>();
  /**
   * Taken from the launching intent, shown as the order number, returned on btn_ok and written
   * into the book and plain print layouts. The calendar, template and MPSS layouts take their
   * order id from StoryApplication instead.
   */
  private String orderId;
  private OkHttpClient okHttpClient;
  /**
   * Set by onLost and checked by onAvailable, so a network that becomes available before any loss
   * has been seen does not trigger resumeUploads.
   */
  private boolean connectionLost;
  /**
   * Created on demand by getEffectsInstance and set back to null by unInitEffects.
   */
  private MvEffects mvEffects;
  /**
   * Volatile because onCreate sets it on the main thread, PrepareFilesTask clears it on a
   * background thread and onPause reads it on the main thread. While it is true, onPause keeps the
   * effects engine alive.
   */
  private volatile boolean preparingFiles;

  /**
   * Registered in onCreate and unregistered in onDestroy. Its methods change item states that the
   * upload callbacks and checkUploadProgress also read.
   */
  ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable( @NonNull Network network ) {
      // Acts only after onLost has set connectionLost. The onAvailable that follows registration
      // on a connected device therefore does nothing.
      if (connectionLost) {
        resumeUploads();
      }
    }

    @Override
    public void onLost( @NonNull Network network ) {
      // Every item that is neither completed nor a reorder becomes UPLOAD_PAUSED, the only state
      // resumeUploads restarts. Clearing the layout flag lets registerLayout run again after
      // reconnection, even if a layout request was in flight when the network dropped.
      connectionLost = true;
      Log.i(TAG, "onLost: shoppingCartItems.size = " + shoppingCartItems.size());
      for (ShoppingCartItem cartItem : shoppingCartItems) {
        Log.i(TAG, "onLost: cartItem state = " + cartItem.getState());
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

    // A non-null bundle means the activity is being recreated, possibly in a new process with an
    // empty product map. The products are reloaded from cache before PrepareFilesTask and the
    // layout builders read product specifications.
    if (savedInstanceState != null) {
      if (ProductUtils.getProductMap().isEmpty()) {
        ProductUtils.loadProductsFromCache(this);
      }
    }

    // Asks for a device token again when GpsClient has none. Any Throwable is printed and ignored,
    // so a token failure does not stop the screen from being built.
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

    // Null when the extra is absent; String.format then shows the text "null" after the "#".
    orderId = getIntent().getStringExtra("orderId");

    TextView orderNumber = findViewById(R.id.txt_order_number);
    orderNumber.setText(String.format("%s #%s", getString(R.string.txt_order), orderId));

    View btnOk = findViewById(R.id.btn_ok);
    // The screen's only exit: the result carries the same orderId extra the activity was started
    // with.
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.i(TAG, "onClick: Ok");
        Intent intent = new Intent();
        intent.putExtra("orderId", orderId);
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    });

    // Used only for the direct PUTs to signed URLs in uploadFileToGPS and uploadLayoutFile. Calls
    // to the server's API go through GPSManager's own interface.
    okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
        .build();

    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    // From API 24 the callback follows whichever network is the default. Older releases register a
    // request for any network with internet capability, so onAvailable and onLost fire once per
    // matching network.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }
    else {
      NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
      connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    // Set before the task starts, so an onPause that arrives during preparation does not release
    // the effects engine that the photo preparation methods are using. The task runs on
    // AsyncTask's shared pool and takes no upload thread.
    preparingFiles = true;
    new PrepareFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Tasks already queued still run, but new submissions are rejected from here on.
    threadPoolExecutor.shutdown();

    // unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
    // registered; the catch keeps that from breaking onDestroy.
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      connectivityManager.unregisterNetworkCallback(networkCallback);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Called from onAvailable after a loss. Paused items go back to UPLOADING_FILES and start a
   * fresh getFileList round, which rebuilds their upload map. Every entry of every item, paused or
   * not, then gets a callback that reruns checkUploadProgress when its file finishes.
   */
  public void resumeUploads() {
    Log.i(TAG, "resumeUploads: shoppingCartItems.size = " + shoppingCartItems.size());
    for (ShoppingCartItem cartItem : shoppingCartItems) {
      Log.i(TAG, "resumeUploads: cartItem state = " + cartItem.getState());

      if (cartItem.getState() == ShoppingCartItem.State.UPLOAD_PAUSED) {
        cartItem.setState(ShoppingCartItem.State.UPLOADING_FILES);
        getFileList(cartItem);
      }

      // Read right after getFileList has refilled the map synchronously. The server's answer
      // arrives later and works on these same entries.
      Set<String> keys = cartItem.getUploadInfoMap().keySet();
      for (String key : keys) {
        UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
        if (uploadInfo != null) {
          // Set after getFileList has replaced the entries, so the new entries carry a callback
          // even when registerUploads is not reached in this round.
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

  /**
   * Rebuilds the item's upload map with one new UploadInfo per path in getFiles(), keyed by file
   * name. Two paths with the same name share one entry, and the later path wins. The names are
   * sent to the server, which answers with found and missing lists. Found files are marked
   * completed; with nothing missing checkUploadProgress runs, otherwise registerUploads.
   */
  public void getFileList( final ShoppingCartItem cartItem ) {
    Log.i(TAG, "getFileList+");

    Log.i(TAG, "getFileList: files.size = " + cartItem.getFiles().size());
    Log.i(TAG, "getFileList: fileInfos.size = " + cartItem.getFileInfos().size());

    List<String> fileNames = new ArrayList<>();
    List<String> files = cartItem.getFiles();
    for (String filePath : files) {
      File file = new File(filePath);
      fileNames.add(file.getName());

      UploadInfo uploadInfo = new UploadInfo();
      uploadInfo.setFile(file);
      // put replaces any entry already under this name, together with its completion flag, signed
      // URL and file key.
      cartItem.getUploadInfoMap().put(file.getName(), uploadInfo);
    }

    GetFilesRequest getFilesRequest = new GetFilesRequest();
    getFilesRequest.setFiles(fileNames);

    // Each step appends key-value lines to the item's log. pushLog sends the accumulated log for
    // this book id at the start, on completion and on failure.
    String method = "getFileList";
    cartItem.appendLogLine(method, "status", "started");
    logDeviceState(method, cartItem);
    cartItem.appendLogLine(method, "cartItem state", cartItem.getState().toString());
    cartItem.appendLogLine(method, "fileCount", fileNames.size());

    Gson gson = new Gson();
    cartItem.appendLogLine(method, "fileNames", gson.toJson(fileNames));

    GPSManager gpsManager = GPSManager.getInstance();
    gpsManager.pushLog(cartItem.getBookId(),cartItem.getLog());

    // Asynchronous: the method returns before either callback runs. On failure or a non-success
    // code only the log is pushed, and the item keeps its state until something calls getFileList
    // again.
    gpsManager.getGpsInterface().getFileList(gpsManager.getGpsAuth(), cartItem.getBookId(), getFilesRequest).enqueue( new Callback<GetFilesResponse>() {
      @Override
      public void onResponse( @NonNull Call<GetFilesResponse> call, @NonNull Response<GetFilesResponse> response ) {
        Log.i(TAG, "getFileList:onResponse: " + response);

        cartItem.appendLogLine(method, "onResponse code", response.code());

        // A non-success code skips both the marking of found files and the registration of missing
        // ones.
        if (response.isSuccessful()) {
          GetFilesResponse getFilesResponse = response.body();

          Log.i(TAG, "getFileList:onResponse: getFilesResponse = " + getFilesResponse);

          if (getFilesResponse != null) {
            // Both lists are taken from the body as returned, and their sizes and contents go into
            // the item log before any entry changes.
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

            // A found name that is not in the map is ignored. If 40 files were sent and 36 are
            // found, 36 entries are marked completed and the 4 missing files go to
            // registerUploads.
            for (String uploadedFile : uploadedFiles) {
              UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(uploadedFile);
              if (uploadInfo != null) {
                uploadInfo.setCompleted(true); // already uploaded.
              }
            }

            // With nothing missing, every entry is completed. checkUploadProgress then sees the
            // item as fully uploaded and moves on to registerLayout.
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

      // Only logged; the item waits for the next getFileList call.
      @Override
      public void onFailure( @NonNull Call<GetFilesResponse> call, @NonNull Throwable t ) {
        Log.i(TAG, "getFileList:onFailure: " + t.getMessage());

        cartItem.appendLogLine(method, "onFailure", t.getMessage());

        gpsManager.pushLog(cartItem.getBookId(),cartItem.getLog());
      }
    });
  }

  /**
   * Asks the server for signed upload URLs. Only FileInfos whose map entry exists and has no file
   * key are sent, so files keyed in an earlier round are skipped. The JSON answer maps each file
   * name to signedUrl and fileKey, which are stored on the entry before uploadFiles starts the
   * transfers. When no file qualifies, no request is made and uploadFiles is not called.
   */
  private void registerUploads( final ShoppingCartItem cartItem ) {
    Log.i(TAG, "registerUploads+");

    // The item is marked as uploading even when no request follows.
    cartItem.setState(ShoppingCartItem.State.UPLOADING_FILES);

    List<FileInfo> fileInfos = new ArrayList<>();
    for (FileInfo fileInfo : cartItem.getFileInfos()) {
      UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileInfo.getName());
      // A FileInfo with no matching map entry is left out. Entries come from getFileList, so a
      // name present in getFileInfos but not in getFiles is never registered.
      if ( (uploadInfo != null) && (uploadInfo.getFileKey() == null) ) {
        fileInfos.add(fileInfo);
      }
    }

    Log.i(TAG, "registerUploads cartItem fileInfos.size = " + cartItem.getFileInfos().size());
    Log.i(TAG, "registerUploads register fileInfos.size = " + fileInfos.size());

    String method = "registerUploads";
    cartItem.appendLogLine(method, "files count", fileInfos.size());

    if (fileInfos.size() > 0) {
      GPSManager gpsManager = GPSManager.getInstance();

      RegisterUploadRequest registerUploadRequest = new RegisterUploadRequest();
      registerUploadRequest.setRegion(gpsManager.getRegion());
      registerUploadRequest.setFiles(fileInfos);

      // Asynchronous, like getFileList; the callbacks run after this method has returned.
      gpsManager.getGpsInterface().registerUploads(gpsManager.getGpsAuth(), cartItem.getBookId(), registerUploadRequest).enqueue( new Callback<ResponseBody>() {
        @Override
        public void onResponse( @NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response ) {
          Log.i(TAG, "registerUploads:onResponse: response = " + response);

          cartItem.appendLogLine(method, "onResponse code", response.code());

          if (response.isSuccessful()) {
            try {
              // string() reads the whole body and closes it, so the body is read only once.
              String body = response.body().string();

              JSONObject jsonObject = new JSONObject(body);
              // Every key is a file name; keys whose value is not a JSON object are skipped.
              Iterator<String> keys = jsonObject.keys();
              while (keys.hasNext()) {
                String fileName = keys.next();
                Log.i(TAG, "registerUploads:onResponse: file = " + fileName);
                if (jsonObject.get(fileName) instanceof JSONObject) {
                  JSONObject fileObject = (JSONObject) jsonObject.get(fileName);
                  // A value missing either field makes get throw JSONException. The catch below
                  // logs it and stops before uploadFiles, so no file of this item starts uploading
                  // in that case.
                  String signedUrl = (String) fileObject.get("signedUrl");
                  String fileKey = (String) fileObject.get("fileKey");

                  // the signed URL grants upload access, so only its presence is logged
                  Log.d(TAG, "registerUploads:onResponse: signedUrl received = " + (signedUrl != null));
                  Log.d(TAG, "registerUploads:onResponse: fileKey = " + fileKey);
                  // A name the server returns that is not in the map is ignored.
                  UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileName);
                  if (uploadInfo != null) {
                    uploadInfo.setSignedUrl(signedUrl);
                    uploadInfo.setFileKey(fileKey);
                  }
                }
              }

              Log.i(TAG, "registerUploads:onResponse:: uploadInfoMap.size = " + cartItem.getUploadInfoMap().keySet().size());

              // Runs once, after every returned name has been processed.
              uploadFiles(cartItem);
            }
            catch (IOException | JSONException e) {
              // IOException comes from reading the body and JSONException from parsing it. Either
              // one leaves the item in UPLOADING_FILES with no transfers started.
              cartItem.appendLogLine(method, "error", e.getMessage());
              gpsManager.pushLog(cartItem.getBookId(),cartItem.getLog());
              e.printStackTrace();
            }
          }
          else
          {
              // A non-success code only pushes the log; nothing is retried here.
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

  /**
   * Starts transfers for every entry in the map, not only those just registered.
   * checkUploadProgress runs first so the bar reflects files the server already had. Each entry
   * gets a completion callback. Completed entries trigger another progress check, and the rest get
   * an UploadFileTask on the pool.
   */
  private void uploadFiles( final ShoppingCartItem cartItem ) {
    Log.i(TAG, "uploadFiles cartItem = " + cartItem.getBookId());

    String method = "uploadFiles";
    cartItem.appendLogLine(method, "status", "started");
    logDeviceState(method, cartItem);

    checkUploadProgress();

    Set<String> keys = cartItem.getUploadInfoMap().keySet();
    for (String key : keys) {
      UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
      if (uploadInfo != null) {
        // Replaces any callback set by resumeUploads. UploadFileTask calls it from onPostExecute
        // only when the file ends completed.
        uploadInfo.setCallback( new UploadInfo.Callback() {
          @Override
          public void onCompleted() {
            checkUploadProgress();
          }
        });

        Log.i(TAG, "uploadFiles: file = " + key + " uploaded = " + uploadInfo.isCompleted());

        // Each completed entry reruns checkUploadProgress, which can reach registerLayout several
        // times in a row. The layout flag makes the repeated calls return early.
        if (uploadInfo.isCompleted()) {
          checkUploadProgress();
        }
        else if (!threadPoolExecutor.isShutdown()) {
          // The entry's signed URL comes from registerUploads. The task tries up to six times and
          // then ends without calling the callback, so that file keeps the item below full
          // progress until resumeUploads or assetsCompleted starts it again.
          UploadFileTask uploadFileTask = new UploadFileTask( uploadInfo);
          uploadFileTask.setCartItem(cartItem);
          uploadFileTask.executeOnExecutor(threadPoolExecutor);
        }
      }
    }
  }

    /**
     * Writes the layout for plain photo prints: a PHOTO_PRINT Product whose page template is the
     * product size in pixels, and one PAGE surface with one image element per printed copy. An
     * item with quantity 3 yields three identical surfaces, and surface indexes count from 1
     * across all items. The JSON goes to product_<bookId>.json in the files directory and its path
     * is stored on the item.
     */
    private void prepareLayoutFileForPrints(ShoppingCartItem printJob) {
        Log.i(TAG, "prepareLayoutFileForPrints+");
        PrintProject project = printJob.getPrintProject();
        List<PrintItem> printItems = project.getPrintItems();

        printJob.appendLogLine("prepareLayoutFileForPrints", "status", "started");
        Product product = new Product(2.1f);
        product.setBookId(printJob.getBookId());
        product.setOrderId(String.valueOf(orderId));
        product.setCoverId("no");
        product.setType(Product.Type.PHOTO_PRINT);

        // Millimetres become pixels as mm × dpi / 25.4, rounded. A 152 mm side at 300 dpi gives
        // 152 × 300 / 25.4 = 1795.3, stored as 1795.
        int dpi = project.getProduct().getSpecifications().getBase().getDpi();
        double productWidth = Math.round(ProductUtils.getWidthMMForProduct(project.getProduct()) * dpi / 25.4f);
        double productHeight = Math.round(ProductUtils.getHeightMMForProduct(project.getProduct()) * dpi / 25.4f);
        // Bleed comes from the first surface of the product dimensions. Each side is converted and
        // rounded separately, so 3 mm at 300 dpi becomes 35 px.
        Rect productBleed =
                new Rect(Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                        Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                        Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                        Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f));

        // For non-rotatable products take the width from the first overlay asset and the height from the first surface
        try {
            // A missing overlay, asset or surface throws here. The Throwable is logged and the
            // sizes computed above stay in use.
            if (!project.getProduct().getSpecifications().isRotatable()) {
                productWidth = Math.round(project.getProduct().getOverlays().get(0).getAssets().get(0).getTarget().getWidth() * dpi / 25.4f);
                productHeight = Math.round(project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getHeight() * dpi / 25.4f);
            }
        } catch (Throwable throwable) {
            printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
            throwable.printStackTrace();
        }

        // Logging sits in its own try, so an error while formatting diagnostics cannot stop the
        // layout from being built.
        try {
            Log.i(TAG, "prepareLayoutFileForPrints: ProductUtils.getWidthMMForProduct: " + ProductUtils.getWidthMMForProduct(project.getProduct()));
            Log.i(TAG, "prepareLayoutFileForPrints: ProductUtils.getHeightMMForProduct: " + ProductUtils.getHeightMMForProduct(project.getProduct()));
            Log.i(TAG, "prepareLayoutFileForPrints: dpi: " + dpi + ", productWidth: " + productWidth + ", productHeight: " + productHeight + ", productBleed: (" + productBleed.getLeft() + ", " + productBleed.getTop() + ", " + productBleed.getRight() + ", " + productBleed.getBottom() + ")");
        } catch (Throwable throwable) {
            printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
            throwable.printStackTrace();
        }

        // Counts every surface created, one per copy. The count becomes each surface's index and
        // the product's page count.
        int pagesCount = 0;

        List<com.dranoto.v3.gps.model.Surface> surfaces = new ArrayList<>();
        // Clearing first leaves "page" as the only target template, whatever the Product
        // constructor put there.
        product.getTargetTemplate().clear();
        product.getTargetTemplate().put("page", new Template((int) productWidth,
                (int) productHeight,
                productBleed));

        // The outer loop runs over items and the inner loop over copies. Items with quantities 2
        // and 1 produce surfaces 1 and 2 for the first item and 3 for the second.
        for (int i = 0; i < printItems.size(); i++) {
            PrintItem printItem = printItems.get(i);

            for (int j = 0; j < printItem.getQuantity(); j++) {
                pagesCount++;

                // getUploadPath was set by preparePhotosForPrints, which PrepareFilesTask runs
                // before this method. It may point at a filtered copy rather than the original
                // photo.
                File file = new File(printItem.getUploadPath());
                // Treated as fractions of the image, since it is later rotated about the point
                // 0.5, 0.5.
                RectF cropRect = printItem.getCropRect();
                Log.i(TAG, "prepareLayoutFileForPrints: cropRect: " + cropRect);

                // Surface
                com.dranoto.v3.gps.model.Surface surface = new com.dranoto.v3.gps.model.Surface();
                surface.setType(com.dranoto.v3.gps.model.Surface.Type.PAGE);
                surface.setSurfaceIndex(String.valueOf(pagesCount));

                // Element
                Element element = new Element();
                // The first surface's relative target gives x, y, width and height. Adding width
                // and height to x and y turns it into left, top, right and bottom.
                double targetX = project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getX();
                double targetY = project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getY();
                float targetWidth = project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getWidth();
                element.setTarget(new Rect(targetX,
                        targetY,
                        targetX + targetWidth,
                        targetY + project.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getHeight()));

                // AwsS3Source
                Source.AwsS3Source source = new Source.AwsS3Source();
                source.setFileName(file.getName());
                source.setOriginalFile(printItem.getUploadPath());
                source.setFlipHorizontal(printItem.isFlip());
                // The float rotation is cast to int, which drops any fractional degrees.
                source.setRotate((int) printItem.getRotation());
                try {
                    Log.i(TAG, "prepareLayoutFileForPrints: element.getTarget(): (" + element.getTarget().getLeft() + ", " + element.getTarget().getTop() + ", " + element.getTarget().getRight() + ", " + element.getTarget().getBottom() + ")");
                } catch (Throwable throwable) {
                    printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }
                try {
                    Log.i(TAG, "prepareLayoutFileForPrints: printProject.getProduct().getSpecifications().isRotatable(): " + project.getProduct().getSpecifications().isRotatable());
                    // Only rotatable products adjust orientation here; for the others the photo
                    // keeps its own rotation.
                    if (project.getProduct().getSpecifications().isRotatable()) {
                        boolean isProductPortrait = productWidth / productHeight < 1.0;
                        // The product counts as portrait when width / height is below 1; 1205 ×
                        // 1795 gives 0.67, portrait. When the photo's orientation differs, the
                        // rotation advances one quarter turn (0 to 90, 90 to 180, 180 to 270, 270
                        // to 0) and the surface is marked ROTATE_90. Other rotation values are
                        // left as they are.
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
                            surface.setOriented(ExifInterface.ORIENTATION_ROTATE_90);
                        }
                    }
                } catch (Throwable throwable) {
                    // A failure here skips only the orientation adjustment for this copy; the copy
                    // is still added.
                    printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                // mapRect maps in place, so the crop is copied first and the print item's own
                // rectangle is left untouched.
                RectF sourceCropped = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
                Matrix rotateMatrix = new Matrix();
                // Rotates and mirrors the crop about the centre of a unit square. At 90 degrees
                // each point x, y maps to 1 − y, x, so a crop of 0.1, 0.2, 0.5, 0.6 becomes 0.4,
                // 0.1, 0.8, 0.5. A horizontal flip then maps x to 1 − x, giving 0.2, 0.1, 0.6,
                // 0.5.
                rotateMatrix.setRotate(source.getRotate(), 0.5f, 0.5f);
                // The flip is post-applied, so it acts after the rotation, in the rotated frame.
                if (source.isFlipHorizontal())
                    rotateMatrix.postScale(-1f, 1f, 0.5f, 0.5f);
                rotateMatrix.mapRect(sourceCropped);
                source.setCrop(new Rect(sourceCropped.left, sourceCropped.top, sourceCropped.right, sourceCropped.bottom));

                element.setSource(source);

                surface.getElements().add(element);
                surfaces.add(surface);
            }
        }

        // The page count equals the number of copies, not the number of distinct photos.
        product.setPages(pagesCount);
        product.setSurfaces(surfaces);

        // Map each source's rotation and flip to an EXIF orientation value
        for (com.dranoto.v3.gps.model.Surface surface : product.getSurfaces()) {
            for (Element element : surface.getElements()) {
                if (element.getSource() != null) {
                    // Every source starts at ORIENTATION_NORMAL, which replaces any value set on
                    // it earlier.
                    element.getSource().setOrientation(ExifInterface.ORIENTATION_NORMAL);

                    // A source with neither rotation nor flip keeps NORMAL. Otherwise, rotation 0
                    // with a horizontal flip becomes FLIP_HORIZONTAL. Rotation 90 becomes
                    // ROTATE_90, or TRANSPOSE when flipped, and 180 becomes ROTATE_180. Rotation
                    // 270 becomes ROTATE_270, or TRANSVERSE when flipped, and any other rotation
                    // keeps NORMAL.
                    if (element.getSource().getRotate() != 0
                            || element.getSource().isFlipHorizontal()
                            || element.getSource().isFlipVertical()) {

                        switch (element.getSource().getRotate()) {
                            case 0:
                                if (element.getSource().isFlipHorizontal())
                                    element.getSource().setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                                break;
                            case 90:
                                if (element.getSource().isFlipHorizontal())
                                    element.getSource().setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                                else
                                    element.getSource().setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                                break;
                            case 180:
                                if (element.getSource().isFlipHorizontal()) {
                                    // A half turn plus a horizontal mirror equals a vertical
                                    // mirror. The source is therefore rewritten as rotation 0 with
                                    // a vertical flip and orientation FLIP_VERTICAL.
                                    element.getSource().setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);

                                    element.getSource().setFlipHorizontal(false);
                                    element.getSource().setRotate(0);
                                    element.getSource().setFlipVertical(true);
                                }
                                else
                                    element.getSource().setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                                break;
                            case 270:
                                if (element.getSource().isFlipHorizontal())
                                    element.getSource().setOrientation(ExifInterface.ORIENTATION_TRANSVERSE);
                                else
                                    element.getSource().setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
                                break;
                        }
                    }
                }
            }
        }

        try {
            // A failure leaves the product without meta info, and the layout is still written.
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
            // getBytes uses the platform default charset, which is UTF-8 on Android. The file name
            // depends only on the book id, so preparing the same book again overwrites the earlier
            // layout.
            File dir = getFilesDir();
            File file = new File(dir, "product_" + printJob.getBookId() + ".json");
            Log.i(TAG, "prepareLayoutFileForPrints: layout file path = " + file.getAbsolutePath());
            FileOutputStream os = new FileOutputStream(file);
            os.write(json.getBytes());
            os.close();

            // Logged only after the close succeeds. Any failure above skips these lines and
            // setLayoutFilePath, and registerLayout then returns early for this item.
            printJob.appendLogLine("prepareLayoutFileForPrints", "layoutFile", file.getName());
            printJob.appendLogLine("prepareLayoutFileForPrints", "status", "completed");

            // Set the layout file on the cart item
            printJob.setLayoutFilePath(file.getAbsolutePath());

        } catch (Throwable throwable) {
            printJob.appendLogLine("prepareLayoutFileForPrints", "error", throwable.getMessage());
            throwable.printStackTrace();
        }

        // The log is pushed whether or not the file was written.
        GPSManager.getInstance().pushLog(printJob.getBookId(), printJob.getLog());

        Log.i(TAG, "prepareLayoutFileForPrints-");
    }

    /**
     * Builds a page layout from a cached template for template products other than calendars.
     * Template page assets are matched to each page number through their strategy lists and
     * cycles. Matched PHOTO assets take the next print item, matched TEXT assets become rendered
     * caption images and matched IMAGE assets reference template artwork. Backgrounds come from
     * the engine or the template, and the result is written as product_<bookId>.json.
     */
    private void prepareLayoutFileForProductWithTemplate(ShoppingCartItem item) {
        Log.i(TAG, "prepareLayoutFileForProductWithTemplate+");
        PrintProject project = item.getPrintProject();
        List<PrintItem> printItems = project.getPrintItems();
        item.appendLogLine("prepareLayoutFileForProductWithTemplate", "status", "started");
        String ixritraId = project.getIxritraId();

        // Null means the project has no stored ixritra. The else branch only logs, so the item
        // gets no layout path and its layout is never registered.
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(UploadActivity.this, ixritraId);
        if (ixriTra != null) {
            // numOfPages bounds the page loop, and numOfPhotosPerPage fixes which print items
            // belong to which page.
            int numOfPages = ProductUtils.getMPSSNumOfMaxPages(project.getProduct());
            int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(project.getProduct());
            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: numOfPages: " + numOfPages + ", numOfPhotosPerPage: " + numOfPhotosPerPage);

            ProductV2 product = new ProductV2(2.1f);
            product.setBookId(item.getBookId());
            product.setOrderId(String.valueOf(getStoryApplication().getOrderId()));
            product.setTemplateId(ixriTra.getCoverTemplate());
            product.setType(project.getProduct().getPrintType());

            List<SurfaceV2> surfaceList = new ArrayList<>();

            // surfaces
            for (int q = 0; q < numOfPages; q++) {
                // The template is fetched from the cache once per page. A page whose template has
                // no page assets is skipped with continue and adds no surface. surfaceList can
                // then be shorter than numOfPages while the other surfaces keep their q + 1 index.
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(UploadActivity.this, ixriTra.getCoverTemplate());
                if (templateResponse == null || templateResponse.getPages() == null || templateResponse.getPages().getAssets() == null || templateResponse.getPages().getAssets().size() <= 0) {
                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: templateResponse is null!");
                    continue;
                }

                SurfaceV2 surface = new SurfaceV2();
                surface.setType(SurfaceV2.Type.PAGE);
                // One-based page number matched against asset strategies; page q = 0 has number 1.
                int targetStrategy = q + 1;
                surface.setSurfaceIndex(String.valueOf(targetStrategy));

                // The counters start at −1, so the first matched photo or text asset on a page
                // gets index 0. They reset for every page.
                int photoIndex = -1;
                int textIndex = -1;

                // Assets are handled in z-index order, which also fixes the order in which photos
                // and captions are assigned.
                List<Asset> sortedAssetList = Utils.sortAssetsByzIndex(UploadActivity.this, templateResponse.getPages().getAssets());
                for (Asset asset : sortedAssetList) {
                    if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                        for (int strategy : asset.getStrategy()) {
                            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                        }
                    }

                    // Preset to the asset's cycle and set again inside the cyclable loop, the only
                    // place it is used.
                    int startCycle = 0;
                    if (asset.getCycle() != null) {
                        startCycle = asset.getCycle();
                    }

                    boolean match = false;
                    // A page listed directly in the strategy list matches without looking at
                    // cycles.
                    if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                        match = true;
                    } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0) {
                        // A cyclable asset repeats its strategy pages every cycle pages. With
                        // strategy 2 and cycle 3, page 8 is tested against 2 + 3 = 5 and then 2 +
                        // 6 = 8, and matches. Page 7 is tested against 5; the next value, 8, lies
                        // beyond it, so the loop ends without a match.
                        for (int strategy : asset.getStrategy()) {
                            startCycle = asset.getCycle();
                            try {
                                // advance through the cycles until the target page is reached or passed
                                while (targetStrategy >= strategy + startCycle) {
                                    if (targetStrategy == strategy + startCycle) {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + startCycle);
                                        match = true;
                                        break;
                                    }
                                    startCycle += asset.getCycle();
                                }
                            } catch (Throwable e) {
                                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", asset.getType(): " + asset.getType() + ", asset.getzIndex(): " + asset.getzIndex());
                        // An element is built for every asset, but only the branches below add it
                        // to the surface. An unmatched asset's element is dropped.
                        ElementV2 element = new ElementV2();
                        element.setId(asset.getId());
                        element.setType(asset.getType());
                        element.setzIndex(asset.getzIndex());
                        // The relative target rectangle is copied as left, top, right and bottom,
                        // converted from Float through float to double.
                        element.setTarget(new Rect((double) asset.getTarget().getRelative().getLeft().floatValue(),
                                (double) asset.getTarget().getRelative().getTop().floatValue(),
                                (double) asset.getTarget().getRelative().getRight().floatValue(),
                                (double) asset.getTarget().getRelative().getBottom().floatValue()));

                        // photos
                        if (match && asset.getType().equalsIgnoreCase("PHOTO")) {
                            // Photo assets are written as IMAGE elements filled from print items.
                            element.setType("IMAGE");
                            photoIndex += 1;

                            // The print item is chosen by page and slot. With 4 photos per page,
                            // the second matched photo on page q = 2 uses item 2 × 4 + 1 = 9. An
                            // index past the list throws, and the catch around this asset logs it
                            // and leaves the asset out.
                            PrintItem photo = printItems.get(q * numOfPhotosPerPage + photoIndex);
                            Source.AwsS3Source source = new Source.AwsS3Source();
                            source.setFileName(new File(photo.getUploadPath()).getName());
                            source.setOriginalFile(photo.getUploadPath());
                            source.setFlipHorizontal(photo.isFlip());
                            source.setRotate((int) photo.getRotation());

                            // Copied so that mapRect below does not change the print item's crop.
                            // The rotation and flip then map it the same way as in
                            // prepareLayoutFileForPrints.
                            RectF cropRect = new RectF(photo.getCropRect().left, photo.getCropRect().top, photo.getCropRect().right, photo.getCropRect().bottom);

                            Matrix matrix = new Matrix();
                            matrix.setRotate(source.getRotate(), 0.5f, 0.5f);
                            if (source.isFlipHorizontal()) {
                                matrix.postScale(-1, 1, 0.5f, 0.5f);
                            }
                            matrix.mapRect(cropRect);

                            source.setCrop(new Rect((double) cropRect.left,
                                    (double) cropRect.top,
                                    (double) cropRect.right,
                                    (double) cropRect.bottom));

                            element.setSource(source);
                            surface.getElements().add(element);
                        }
                        else if (!match || !asset.getType().equalsIgnoreCase("IMAGE")) {
                            // Reached by every unmatched asset and by matched assets that are
                            // neither PHOTO nor IMAGE. Only a matched TEXT asset produces an
                            // element here; everything else is dropped.
                            if (match && asset.getType().equalsIgnoreCase("TEXT")) {
                                // text assets
                                element.setType("IMAGE");

                                try {
                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                    e.printStackTrace();
                                }

                                // Counts the matched TEXT assets on this page and feeds both the
                                // stored caption index and the rendered file name.
                                textIndex += 1;
                                // Captions are stored under page index q × 100 + 100 + textIndex.
                                // The first text asset on page q = 2 uses 300, the second 301.
                                int finalTextIndex = q * 100 + 100 + textIndex;
                                List<CollectionMediaDescriptorDatabase.Page> textElementList = CollectionMediaDescriptorDatabase.Pages.queryAll(UploadActivity.this, project.getIxritraId(), new int[]{finalTextIndex});
                                CollectionMediaDescriptorDatabase.Page textElement;
                                // With no stored caption, a new CAPTION page is built from the
                                // template text with id 0 and a full 0–1 source rectangle. Its
                                // text is white unless the template's cover font gives a color. It
                                // is kept only if the asset has a target.
                                if (textElementList.size() <= 0 && asset.getSource() != null && asset.getSource().getText() != null) {
                                    textElement = new CollectionMediaDescriptorDatabase.Page();
                                    textElement.setIxriTraId(ixriTra.getIxriTraId());
                                    textElement.setId(0L);
                                    textElement.setPageIndex((long) finalTextIndex);
                                    textElement.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);
                                    if (asset.getSource() != null && asset.getSource().getText() != null) {
                                        textElement.setText(asset.getSource().getText());
                                    } else {
                                        textElement.setText("");
                                    }
                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", text: " + textElement.getText());
                                    textElement.setTextColor(Color.WHITE);
                                    try {
                                        if (templateResponse.getCover().getFont() != null && templateResponse.getCover().getFont().getColor() != null) {
                                            textElement.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                        }
                                    } catch (Throwable e) {
                                        item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                        // Only a 180 degree orientation sets a rotation here.
                                        // Other non-null orientations leave the caption's rotation
                                        // unset, and a null orientation sets "0".
                                        if (asset.getSource().getOrientation() == ExifInterface.ORIENTATION_ROTATE_180) {
                                            textElement.setRotate("180");
                                        }
                                    } else {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                        textElement.setRotate("0");
                                    }
                                    textElement.setEnable(true);
                                    textElement.setSpread(1L);
                                    textElement.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                            .setLeft(0).setTop(0).setRight(1).setBottom(1));
                                    Target textElementTarget = asset.getTarget();
                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT textElement asset.getTarget(): " + asset.getTarget());
                                    if (textElementTarget != null) {
                                        textElement.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                                .setLeft(textElementTarget.getRelative().getLeft().floatValue()).setTop(textElementTarget.getRelative().getTop().floatValue())
                                                .setRight(textElementTarget.getRelative().getRight().floatValue()).setBottom(textElementTarget.getRelative().getBottom().floatValue()));
                                        // Kept in memory only; prepareTextElements saves it with
                                        // insertOrUpdate after rendering.
                                        textElementList.add(textElement);

                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT page.getId(): " + textElement.getId()
                                                + ", text: " + textElement.getText());
                                    }
                                }

                                // continue moves on to the next asset, so a TEXT asset with
                                // neither stored nor template text adds nothing.
                                if (textElementList.size() <= 0) {
                                    continue;
                                }

                                // Alignment defaults to centre. "left" and "right" map to
                                // ALIGN_NORMAL and ALIGN_OPPOSITE, swapped when progressBar's
                                // layout is right-to-left so they keep their visual side.
                                // "natural" maps to ALIGN_NORMAL.
                                Layout.Alignment textAlignment = Layout.Alignment.ALIGN_CENTER;
                                try {
                                    if (asset.getAlign() != null) {
                                        if (asset.getAlign().equalsIgnoreCase("left")) {
                                            if (ViewUtils.isLayoutRtl(progressBar)) {
                                                textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                                            } else {
                                                textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                            }
                                        } else if (asset.getAlign().equalsIgnoreCase("right")) {
                                            if (ViewUtils.isLayoutRtl(progressBar)) {
                                                textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                            } else {
                                                textAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                                            }
                                        } else if (asset.getAlign().equalsIgnoreCase("natural")) {
                                            textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }

                                // Only the first caption is rendered. The image is named
                                // text_<q>_<textIndex + 1>.png and is added to the item's upload
                                // lists if its name is new.
                                prepareTextElements(textElementList.get(0), item, q, textIndex + 1, false, textAlignment);

                                Source.AwsS3Source source = new Source.AwsS3Source();
                                // The file path comes from the caption after prepareTextElements
                                // has rendered it.
                                source.setFileName(new File(textElementList.get(0).getFilePath()).getName());
                                source.setOriginalFile(textElementList.get(0).getFilePath());
                                source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                source.setFlipVertical(asset.getSource().getFlipVertical());
                                source.setOrientation(asset.getSource().getOrientation());
                                source.setRotate(asset.getSource().getRotate());
                                // The rendered image is already cut to the text box, so the whole
                                // image, 0 to 1, is used.
                                source.setCrop(new Rect((double) 0,
                                        (double) 0,
                                        (double) 1,
                                        (double) 1));

                                element.setSource(source);
                                surface.getElements().add(element);
                            }
                        }
                        // image assets
                        else {
                            // Template artwork is referenced by asset name and folder key instead
                            // of being uploaded. Crop values pass through intValue, which drops
                            // fractional parts, so 0.5 becomes 0.
                            Source.AssetSource source = new Source.AssetSource(asset.getSource().getAssetName());
                            source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                            source.setFlipVertical(asset.getSource().getFlipVertical());
                            source.setOrientation(asset.getSource().getOrientation());
                            source.setRotate(asset.getSource().getRotate());
                            source.setCrop(new Rect((double) asset.getSource().getCrop().getLeft().intValue(),
                                    (double) asset.getSource().getCrop().getTop().intValue(),
                                    (double) asset.getSource().getCrop().getRight().intValue(),
                                    (double) asset.getSource().getCrop().getBottom().intValue()));
                            source.setFolderKey(asset.getSource().getFolderKey());

                            element.setSource(source);
                            surface.getElements().add(element);
                        }
                    } catch (Throwable e) {
                        // A failure anywhere in one asset skips only that asset; the page and its
                        // remaining assets are still built.
                        item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                        e.printStackTrace();
                    }
                }

                // background settings
                if (ixriTra != null) {
                    try {
                        // Sets the ixritra on the shared engine singleton before asking for page
                        // q's background color. The color is stored as the string that
                        // GpsClient.intToColor makes of it.
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                        surface.setBackgroundColor(GpsClient.intToColor(
                                IxriTraUiEngine.getInstance().getBackgroundColor(UploadActivity.this, q, false)));
                        // apply color to template
                        try {
                            // The template's page background color replaces the engine color only
                            // when the page has neither an automatic nor a color background.
                            boolean defaultBackgroundSelected = !(IxriTraUiEngine.getInstance().isAutoPageBackground(UploadActivity.this, q, false) || IxriTraUiEngine.getInstance().isColorPageBackground(UploadActivity.this, q, false));
                            if (defaultBackgroundSelected && templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getBackgroundColor() != null) {
                                String backgroundColor = templateResponse.getPages().getBackgroundColor();
                                if (backgroundColor != null) {
                                    surface.setBackgroundColor(GpsClient.intToColor(Color.parseColor(backgroundColor)));
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } catch (Throwable e) {
                        item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                        e.printStackTrace();
                    }
                }

                // A page is added even when none of its assets produced an element.
                surfaceList.add(surface);
            }

            product.setSurfaces(surfaceList);

            // Same orientation mapping as in prepareLayoutFileForPrints. It is applied to every
            // element with a source, including template artwork and rendered text.
            for (SurfaceV2 surface : product.getSurfaces()) {
                for (ElementV2 element : surface.getElements()) {
                    if (element.getSource() != null) {
                        Source source = element.getSource();

                        source.setOrientation(ExifInterface.ORIENTATION_NORMAL);
                        if (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical()) {
                            switch (source.getRotate()) {
                                case 0: {
                                    if (source.isFlipHorizontal()) {
                                        source.setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                                    }
                                    break;
                                }
                                case 90: {
                                    if (source.isFlipHorizontal()) {
                                        source.setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                                    } else {
                                        source.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                                    }
                                    break;
                                }
                                case 180: {
                                    if (source.isFlipHorizontal()) {
                                        source.setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);
                                        source.setFlipHorizontal(false);
                                        source.setRotate(0);
                                        source.setFlipVertical(true);
                                    } else {
                                        source.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                                    }
                                    break;
                                }
                                case 270: {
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
            }

            try {
                product.setMetaInfo(GpsClient.getMetaInfo(UploadActivity.this));
            } catch (Throwable e) {
                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                e.printStackTrace();
            }

            // serializeSpecialFloatingPointValues lets NaN and infinite values be written; Gson
            // otherwise throws for them.
            Gson gson = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
            String jsonString = gson.toJson(product);

            try {
                File root = getFilesDir();
                String fileName = "product_" + item.getBookId() + ".json";
                File layoutFile = new File(root, fileName);
                Log.i(TAG, "prepareLayoutFileForProductWithTemplate: layout file path = " + layoutFile.getAbsolutePath());

                FileOutputStream outputStream = new FileOutputStream(layoutFile);
                outputStream.write(jsonString.getBytes());
                outputStream.close();

                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "layoutFile", layoutFile.getName());
                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "status", "completed");
                // Stored only after the write and close succeed.
                item.setLayoutFilePath(layoutFile.getAbsolutePath());
            } catch (Throwable e) {
                item.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                e.printStackTrace();
            }

            // push logs to GPS
            GPSManager.getInstance().pushLog(item.getBookId(), item.getLog());
            Log.i(TAG, "prepareLayoutFileForProductWithTemplate-");
        } else {
            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: ixriTra is null!");
        }
    }

    /**
     * Builds a calendar layout from the cached template. It produces an optional cover surface,
     * then one surface per two pages, as SPREAD surfaces or, for SPSS products, left-side PAGE
     * surfaces. Template assets are matched to surfaces through strategies and cycles and become
     * photo, artwork, caption, QR and per-day event elements. The month list built first drives
     * the day grids, and the JSON is written as product_<bookId>.json.
     */
    private void prepareLayoutFileForCalendar(ShoppingCartItem cartItem) {
        Log.i(TAG, "prepareLayoutFileForCalendar+");

        PrintProject printProject = cartItem.getPrintProject();
        List<PrintItem> printItemList = printProject.getPrintItems();

        cartItem.appendLogLine("prepareLayoutFileForCalendar", "status", "started");

        boolean isSPSSCalendar = false;
        try {
            // A product without a print type throws here. The Throwable is logged and the calendar
            // is treated as not SPSS.
            isSPSSCalendar = printProject.getProduct().getPrintType().equalsIgnoreCase("SPSS");
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
            e.printStackTrace();
            isSPSSCalendar = false;
        }

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
        if(ixriTra != null) {
            GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());

            // Two pages share a surface, rounded half up: 13 pages give round(6.5) = 7 surfaces,
            // and a template cover adds one, 8 in all.
            int numOfSurface = Math.round(ProductUtils.getMaxPages(printProject.getProduct()) * 1F / 2F);
            boolean isCover = false;
            // A cover object in the template adds a leading surface 0 and shifts which month each
            // later surface shows.
            if (templateResponse != null && templateResponse.getCover() != null) {
                //Add the 'surface_index' for the cover.
                numOfSurface ++;
                isCover = true;
            }
            try {
                // Cleared on every call. If the template has no year metadata, the list stays
                // empty, and a GRID asset then throws when it looks up its month; the per-asset
                // catch logs that.
                yearMonthList.clear();
                if(templateResponse != null && templateResponse.getMetadata() != null && templateResponse.getMetadata().getYears() != null) {
                    for (Year year : templateResponse.getMetadata().getYears()) {
                        Log.i(TAG, "prepareLayoutFileForCalendar: year.getMonths().size(): " + year.getMonths().size());
                        for (Month month : year.getMonths()) {
                            String monthStr = "";
                            // Month and surface numbers are padded to two digits, so year Y, month
                            // 3 and surface 4 give "Y_03_04". The list is then reordered by
                            // Utils.sortYearMonthList, and GRID assets read it by surface
                            // position.
                            if (month.getMonth() >= 10) {
                                monthStr = "" + month.getMonth();
                            } else {
                                monthStr = "0" + month.getMonth();
                            }

                            String numStr = "";
                            if (month.getSurface() < 10) {
                                numStr = "0" + month.getSurface();
                            } else {
                                numStr = "" + month.getSurface();
                            }

                            yearMonthList.add(year.getYear() + "_" + monthStr + "_" + numStr);
                            Log.i(TAG, "prepareLayoutFileForCalendar: ADD month to list: " + year.getYear() + "_" + monthStr + "_" + numStr);
                        }
                    }
                    yearMonthList = Utils.sortYearMonthList(this, yearMonthList);
                }
            } catch (Throwable e) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                e.printStackTrace();
            }

            // Page assets in z-index order, used only to resolve an instanceOf reference to
            // another asset's strategy.
            List<ai.dalridex.ixritra.opencart.templates.item.Asset> sortedPageAssetList = new ArrayList<>();
            if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null) {
                sortedPageAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
            }

            Log.i(TAG, "prepareLayoutFileForCalendar: isCover: " + isCover + ", numOfSurface: " + numOfSurface + ", isSPSSCalendar: " + isSPSSCalendar + ", sortedPageAssetList.size(): " + sortedPageAssetList.size());

            ProductV2 product = new ProductV2(2.1F);

            product.setBookId(cartItem.getBookId());
            product.setOrderId("" + getStoryApplication().getOrderId());
            product.setTemplateId(ixriTra.getCoverTemplate());

            product.setType(printProject.getProduct().getPrintType());

            List<SurfaceV2> surfaceList = new ArrayList<>();

            // One-based, and it advances with index in the for header, so a skipped surface still
            // uses up its number.
            int surface_index = 1;
            for (int index = 0; index < numOfSurface; index++, surface_index++) {
                try {
                    // Without page assets every surface is skipped, and the calendar ends up with
                    // no surfaces.
                    if(templateResponse == null
                            || (templateResponse.getPages() == null
                            || templateResponse.getPages().getAssets() == null
                            || templateResponse.getPages().getAssets().size() <= 0)
                        ) {
                        Log.i(TAG, "prepareLayoutFileForCalendar: templateResponse is null!");
                        continue;
                    }
                    SurfaceV2 surface = new SurfaceV2();
                    surface.setType(SurfaceV2.Type.SPREAD);
                    // SPSS calendars use single left-side PAGE surfaces instead of spreads.
                    if (isSPSSCalendar) {
                        surface.setType(SurfaceV2.Type.PAGE);
                        surface.setPageSide(SurfaceV2.PageSide.LEFT);
                    }
                    surface.setSurfaceIndex("" + surface_index);

                    // Starts white and ends as the color actually applied. That value later
                    // decides whether captions switch to white text.
                    int bgColor = Color.WHITE;
                    try {
                        if(ixriTra != null) {
                            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                            // The engine color wins when the page has an automatic, color or
                            // graphic background. Otherwise the template page color, if given, is
                            // parsed and used.
                            if (IxriTraUiEngine.getInstance().isAutoPageBackground(this, index, false)
                                    || IxriTraUiEngine.getInstance().isColorPageBackground(this, index, false)
                                    || IxriTraUiEngine.getInstance().isGraphicPageBackground(this, index, false)) {
                                bgColor = IxriTraUiEngine.getInstance().getBackgroundColor(this, index, false);
                                surface.setBackgroundColor(GpsClient.intToColor(bgColor));
                            } else {
                                if (templateResponse.getPages().getBackgroundColor() != null) {
                                    bgColor = Color.parseColor(templateResponse.getPages().getBackgroundColor());
                                    surface.setBackgroundColor(GpsClient.intToColor(bgColor));
                                }
                            }
                        }
                    } catch (Throwable e) {
                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                        e.printStackTrace();
                    }

                    List<ai.dalridex.ixritra.opencart.templates.item.Asset> sortedAssetList = new ArrayList<>();
                    // On a calendar with a cover, surface 0 uses the cover asset list when it is
                    // non-empty, and its type becomes COVER. If the cover has no assets, the page
                    // assets are used.
                    if (isCover && index == 0
                            && templateResponse.getCover() != null
                            && templateResponse.getCover().getAssets() != null
                            && templateResponse.getCover().getAssets().size() > 0) {
                        //This is for the cover.
                        sortedAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getCover().getAssets());
                        surface.setType(SurfaceV2.Type.COVER);
                        for(ai.dalridex.ixritra.opencart.templates.item.Asset asset : sortedAssetList) {
                            try {
                                if (asset.getType().equalsIgnoreCase("PHOTO")) {
                                    asset.getInstanceOf();
                                }
                            } catch (Throwable e) {
                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                e.printStackTrace();
                            }
                        }
                        // The cover background follows the same rule as pages but falls back to
                        // the cover's own template color.
                        try {
                            if (ixriTra != null) {
                                IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                                if (IxriTraUiEngine.getInstance().isAutoPageBackground(this, index, false)
                                        || IxriTraUiEngine.getInstance().isColorPageBackground(this, index, false)
                                        || IxriTraUiEngine.getInstance().isGraphicPageBackground(this, index, false)) {
                                    bgColor = IxriTraUiEngine.getInstance().getBackgroundColor(this, index, false);
                                    surface.setBackgroundColor(GpsClient.intToColor(bgColor));
                                } else {
                                    if (templateResponse.getCover().getBackgroundColor() != null) {
                                        bgColor = Color.parseColor(templateResponse.getCover().getBackgroundColor());
                                        surface.setBackgroundColor(GpsClient.intToColor(bgColor));
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        sortedAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
                    }
                    // Per-surface counters of matched photo and text assets. They start at −1 so
                    // the first one gets 0.
                    int strategy_index_photo = -1;
                    int strategy_index_text = -1;

                    for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : sortedAssetList) {
                        // With a cover, the target is the surface position, so the cover is 0 and
                        // the first month 1. Without a cover it is surface_index, which is
                        // position + 1, so the first month is 1 either way.
                        int targetStrategy = index;
                        if (!isCover) {
                            targetStrategy = surface_index;
                        }
                        if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                            for (int strategy : asset.getStrategy()) {
                                Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                            }
                        }

                        // Preset here and reset to the asset's cycle inside the cyclable loop.
                        int cycle = asset.getCycle() != null ? asset.getCycle() : 0;
                        boolean needToDraw = false;
                        if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                            Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                            needToDraw = true;
                        } else if (asset.getCyclable() != null && asset.getCyclable()
                                && asset.getStrategy() != null
                                && asset.getCycle() != null
                                && asset.getCycle() > 0) {
                            //A cyclable asset repeats its strategy every 'cycle' surfaces.
                            for (int strategy : asset.getStrategy()) {
                                cycle = asset.getCycle();
                                try {
                                    // With strategy 1 and cycle 4, target 9 is tested against 5
                                    // and then 9, and matches. Target 8 is tested against 5; the
                                    // next value, 9, lies beyond it, so the loop ends.
                                    while (targetStrategy >= strategy + cycle) {
                                        if (targetStrategy == strategy + cycle) {
                                            Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + cycle);
                                            needToDraw = true;
                                            break;
                                        }
                                        cycle += asset.getCycle();
                                    }
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Every cover asset is drawn, whatever its strategy.
                        if (isCover && index == 0) {
                            needToDraw = true;
                        }

                        try {
                            try {
                                Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", asset.getType(): " + asset.getType() + ", asset.getzIndex(): " + asset.getzIndex() + ", needToDraw: " + needToDraw);
                            } catch (Throwable e) {
                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                e.printStackTrace();
                            }
                            ElementV2 element = new ElementV2();
                            element.setId(asset.getId());
                            element.setType(asset.getType());
                            element.setzIndex(asset.getzIndex());
                            // Target rectangle in relative units: left, top, right, bottom.
                            element.setTarget(new Rect(asset.getTarget().getRelative().getLeft().floatValue(),
                                    asset.getTarget().getRelative().getTop().floatValue(),
                                    asset.getTarget().getRelative().getRight().floatValue(),
                                    asset.getTarget().getRelative().getBottom().floatValue()));

                            if (needToDraw && asset.getType().equalsIgnoreCase("PHOTO")) {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                element.setType("IMAGE");
                                strategy_index_photo++;
                                // The photo index comes from Utils.getPhotoIndexForSurface for
                                // this surface's number (index with a cover, index + 1 without),
                                // clamped to at least 0. On the cover, photos are taken in order
                                // instead: the first matched cover photo uses item 0, the next
                                // item 1.
                                int printItemIndex = Math.max(0, Utils.getPhotoIndexForSurface(this, index + (isCover ? 0 : 1)));
                                if (isCover && index == 0) {
                                    printItemIndex = strategy_index_photo;
                                }
                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO surfaceIndex: " + index + ", printItemIndex: " + printItemIndex);
                                try {
                                    if (asset.getInstanceOf() != null) {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO getInstanceOf asset.getInstanceOf(): " + asset.getInstanceOf());
                                        // An asset that is an instance of another asset takes the
                                        // photo of the surface named by the other asset's
                                        // strategy.
                                        printItemIndex = Utils.getPhotoIndexForSurface(this, Utils.getStrategyFromId(this, sortedPageAssetList, asset.getInstanceOf()) + (isCover ? 0 : 1));
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO getInstanceOf printItemIndex: " + printItemIndex);
                                    }
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                // An index past the print list throws. The per-asset catch logs it
                                // and leaves this asset out.
                                PrintItem printItem = printItemList.get(printItemIndex);
                                Source.AwsS3Source source = new Source.AwsS3Source();
                                source.setFileName(new File(printItem.getUploadPath()).getName());
                                source.setOriginalFile(printItem.getUploadPath());
                                // Flip, orientation and rotation come from the template asset, not
                                // from the print item, while the crop is the print item's.
                                source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                source.setFlipVertical(asset.getSource().getFlipVertical());
                                source.setOrientation(asset.getSource().getOrientation());
                                source.setRotate(asset.getSource().getRotate());
                                RectF cropRect = new RectF(printItem.getCropRect().left, printItem.getCropRect().top,
                                        printItem.getCropRect().right, printItem.getCropRect().bottom);
                                //Rotate and flip the normalized crop rectangle around its center.
                                Matrix matrix = new Matrix();
                                matrix.setRotate(source.getRotate(), 0.5F, 0.5F);
                                if (source.isFlipHorizontal()) {
                                    matrix.postScale(-1.0F, 1.0F, 0.5F, 0.5F);
                                }
                                // Same rotate-and-mirror crop mapping as the print layouts.
                                matrix.mapRect(cropRect);
                                source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));
                                element.setSource(source);
                                surface.getElements().add(element);
                            } else if (needToDraw && asset.getType().equalsIgnoreCase("IMAGE")) {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_IMAGE asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                // With an automatic or color page background, template artwork
                                // whose id or asset name contains "background" is skipped, so the
                                // chosen background is not covered.
                                if ((IxriTraUiEngine.getInstance().isAutoPageBackground(this, index, false)
                                        || IxriTraUiEngine.getInstance().isColorPageBackground(this, index, false))
                                        && (asset.getId().contains("background")
                                        || (asset.getSource() != null
                                        && asset.getSource().getAssetName() != null
                                        && asset.getSource().getAssetName().contains("background")))) {
                                    //The page background replaces the template background image.
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_IMAGE pageIndex: " + index + ", asset.getId(): " + asset.getId() + " - SKIP this asset!");
                                } else if (asset.getUnsafe() != null && asset.getUnsafe()) {
                                    // Assets flagged unsafe are logged and left out of the
                                    // surface.
                                    Log.i(TAG, "prepareLayoutFileForCalendar: unsafe asset.getId(): " + asset.getId());
                                } else {
                                    Source.AssetSource source = new Source.AssetSource(asset.getSource().getAssetName());
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    // Crop values pass through intValue, which drops fractional
                                    // parts.
                                    source.setCrop(new Rect(asset.getSource().getCrop().getLeft().intValue(),
                                            asset.getSource().getCrop().getTop().intValue(),
                                            asset.getSource().getCrop().getRight().intValue(),
                                            asset.getSource().getCrop().getBottom().intValue()));
                                    source.setFolderKey(asset.getSource().getFolderKey());
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                }
                            } else if (needToDraw && asset.getType().equalsIgnoreCase("TEXT")) {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                // Text assets are written as IMAGE elements that point at a
                                // rendered caption.
                                element.setType("IMAGE");
                                strategy_index_text++;
                                //Page index under which the caption of this text asset is stored.
                                int finalTextIndex = index * 100 + 100 + strategy_index_text;
                                // Looks up the captions stored for this text slot, at index
                                // surface position × 100 + 100 + text counter. The second text
                                // asset on surface 2 uses 301.
                                List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this,
                                        printProject.getIxritraId(), new int[]{finalTextIndex});
                                List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                                try {
                                    // A sorting failure is logged and the unsorted list is used.
                                    // The first CAPTION in the resulting order is the one
                                    // rendered.
                                    Utils.sortPageById(pages);
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    if (page == null) {
                                        continue;
                                    }
                                    try {
                                        // Only CAPTION pages are kept; other page types stored
                                        // under the same index are skipped.
                                        if (page.getPageType() != CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                            continue;
                                        }
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                        try {
                                            // When isWhiteText is true for the applied background,
                                            // stored captions switch to white.
                                            if (IxriTraUiEngine.getInstance().isWhiteText(bgColor)) {
                                                page.setTextColor(Color.WHITE);
                                            }
                                        } catch (Throwable e) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                            e.printStackTrace();
                                        }
                                        textElementList.add(page);
                                    } catch (Throwable e) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                                //No caption stored yet: use the template text.
                                if (textElementList.size() <= 0
                                        && asset.getSource() != null
                                        && asset.getSource().getText() != null) {
                                    // Default caption from the template text, with id 0 and a full
                                    // source rectangle. It is kept only if the asset has a target.
                                    CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                    page.setIxriTraId(ixriTra.getIxriTraId());
                                    page.setId(0L);
                                    page.setPageIndex((long) finalTextIndex);
                                    page.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);
                                    if (asset.getSource() != null && asset.getSource().getText() != null) {
                                        page.setText(asset.getSource().getText());
                                    } else {
                                        page.setText("");
                                    }
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", text: " + page.getText());
                                    // Color order: black by default, then the cover font color on
                                    // surface 0, otherwise the pages font color, and finally white
                                    // if the background calls for it.
                                    page.setTextColor(Color.BLACK);
                                    try {
                                        if (index == 0
                                                && templateResponse.getCover() != null
                                                && templateResponse.getCover().getFont() != null
                                                && templateResponse.getCover().getFont().getColor() != null) {
                                            page.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                        } else if (templateResponse.getPages() != null
                                                && templateResponse.getPages().getFont() != null
                                                && templateResponse.getPages().getFont().getColor() != null) {
                                            page.setTextColor(Color.parseColor(templateResponse.getPages().getFont().getColor()));
                                        }
                                    } catch (Throwable e) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (IxriTraUiEngine.getInstance().isWhiteText(bgColor)) {
                                            page.setTextColor(Color.WHITE);
                                        }
                                    } catch (Throwable e) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                        // 3 is the EXIF code for a 180 degree rotation, the same
                                        // test the template builder makes with
                                        // ORIENTATION_ROTATE_180.
                                        if (asset.getSource().getOrientation().intValue() == 3) {
                                            page.setRotate("180");
                                        }
                                    } else {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                        page.setRotate("0");
                                    }
                                    page.setEnable(true);
                                    page.setSpread(1L);
                                    page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                            .setLeft(0.0).setTop(0.0).setRight(1.0).setBottom(1.0));
                                    Target target = asset.getTarget();
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT textElement asset.getTarget(): " + asset.getTarget());
                                    if (target != null) {
                                        page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                                .setLeft(target.getRelative().getLeft().floatValue())
                                                .setTop(target.getRelative().getTop().floatValue())
                                                .setRight(target.getRelative().getRight().floatValue())
                                                .setBottom(target.getRelative().getBottom().floatValue()));
                                        textElementList.add(page);
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT page.getId(): " + page.getId() + ", text: " + page.getText());
                                    }
                                }
                                // A text asset with neither stored nor template text adds nothing.
                                if (textElementList.size() > 0) {
                                    Layout.Alignment textAlignment = Layout.Alignment.ALIGN_CENTER;
                                    try {
                                        if (asset.getAlign() != null) {
                                            if (asset.getAlign().equalsIgnoreCase("left")) {
                                                textAlignment = ViewUtils.isLayoutRtl(progressBar)
                                                        ? Layout.Alignment.ALIGN_OPPOSITE
                                                        : Layout.Alignment.ALIGN_NORMAL;
                                            } else if (asset.getAlign().equalsIgnoreCase("right")) {
                                                textAlignment = ViewUtils.isLayoutRtl(progressBar)
                                                        ? Layout.Alignment.ALIGN_NORMAL
                                                        : Layout.Alignment.ALIGN_OPPOSITE;
                                            } else if (asset.getAlign().equalsIgnoreCase("natural")) {
                                                textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                    // The cover flag makes prepareTextElements size the text on
                                    // surface 0 against the cover dimensions.
                                    prepareTextElements(textElementList.get(0), cartItem, index, strategy_index_text + 1, isCover, textAlignment);
                                    Source.AwsS3Source source = new Source.AwsS3Source();
                                    source.setFileName(new File(textElementList.get(0).getFilePath()).getName());
                                    source.setOriginalFile(textElementList.get(0).getFilePath());
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                }
                            } else if (needToDraw && asset.getType().equalsIgnoreCase("QR")) {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_QR asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                } catch (Throwable e) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                                // The QR image is generated once per asset id and reused while the
                                // file exists. Its pixel size is the asset's pixel target, and it
                                // encodes the template base URL with "?projectId=" and the project
                                // id appended.
                                File file = new File(printProject.getQRFilePath(this, asset.getId()));
                                if (!file.exists()) {
                                    int width = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                    int height = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                    Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                    Utils.createQRCodeFile(this, width, height,
                                            asset.getQr().getBase() + "?projectId=" + printProject.getId(),
                                            printProject.getQRFilePath(this, asset.getId()), -1);
                                }
                                // Checked again because generation may fail; without a file, the
                                // QR asset is left out.
                                if (file.exists()) {
                                    element.setType("IMAGE");
                                    Source.AwsS3Source source = new Source.AwsS3Source();
                                    source.setFileName(file.getName());
                                    source.setOriginalFile(file.getAbsolutePath());
                                    // Added to the upload lists only if the name is new. This runs
                                    // before getFileList builds the entries from getFiles(), so
                                    // the QR file is part of the server check.
                                    if (cartItem.getUploadInfoMap().get(file.getName()) == null) {
                                        UploadInfo uploadInfo = new UploadInfo();
                                        uploadInfo.setFile(file);
                                        FileInfo fileInfo = new FileInfo();
                                        fileInfo.setName(file.getName());
                                        fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));
                                        cartItem.getFileInfos().add(fileInfo);
                                        cartItem.getFiles().add(file.getAbsolutePath());
                                        cartItem.getUploadInfoMap().put(file.getName(), uploadInfo);
                                    }
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                }
                            } else if (needToDraw && asset.getType().equalsIgnoreCase("GRID")) {
                                //The cover surface has no month of its own.
                                String[] yearMonth = yearMonthList.get(isCover ? index - 1 : index).split("_");
                                // With a cover, surface 1 reads the first month entry, since the
                                // cover has no month; without a cover, surface 0 does.
                                int gridYear = Integer.valueOf(yearMonth[0]);
                                // Calendar months are zero-based, so the stored month is lowered
                                // by one here and raised again when the date index is formatted.
                                int gridMonth = Integer.valueOf(yearMonth[1]) - 1;
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(gridYear, gridMonth, 1);
                                // Number of days in that month, e.g. 29 for month index 1 in a
                                // leap year.
                                int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                for (int day = 1; day <= daysInMonth; day++) {
                                    try {
                                        // Year, month and day are zero-padded into an eight-digit
                                        // date index: year Y, month 3 and day 5 give Y followed by
                                        // 0305. As an int it stays below the int limit.
                                        String dateIndex = new DecimalFormat("0000").format(gridYear)
                                                + new DecimalFormat("00").format(gridMonth + 1)
                                                + new DecimalFormat("00").format(day);
                                        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(this,
                                                printProject.getIxritraId(), new int[]{Integer.valueOf(dateIndex)});
                                        List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID dateIndex: " + dateIndex + ", pageList.size(): " + pageList.size());
                                        try {
                                            Utils.sortPageById(pageList);
                                        } catch (Throwable e) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                            e.printStackTrace();
                                        }
                                        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                                            if (page == null) {
                                                continue;
                                            }
                                            try {
                                                if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                    textElementList.add(page);
                                                }
                                            } catch (Throwable e) {
                                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                        // Each caption stored for the day becomes its own element
                                        // with id asset_date_n, n counting from 1. It is placed at
                                        // the caption's own layout rectangle, not at the grid
                                        // asset's target.
                                        for (int i = 0; i < textElementList.size(); i++) {
                                            try {
                                                ElementV2 eventElement = new ElementV2();
                                                eventElement.setId(asset.getId() + "_" + dateIndex + "_" + (i + 1));
                                                eventElement.setType("IMAGE");
                                                eventElement.setzIndex(asset.getzIndex());
                                                eventElement.setTarget(new Rect(textElementList.get(i).getLayoutRect().left,
                                                        textElementList.get(i).getLayoutRect().top,
                                                        textElementList.get(i).getLayoutRect().right,
                                                        textElementList.get(i).getLayoutRect().bottom));
                                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID textElementList.get(" + i + "): " + textElementList.get(i).getText() + ", dateIndex: " + dateIndex + ", (i+1): " + (i + 1));
                                                // Renders the caption to event_<date>_<n>.png and
                                                // adds it to the upload lists if the name is new.
                                                prepareEvents(templateResponse, textElementList.get(i), cartItem, dateIndex, i + 1);
                                                Source.AwsS3Source source = new Source.AwsS3Source();
                                                source.setFileName(new File(textElementList.get(i).getFilePath()).getName());
                                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID source.getFileName(): " + source.getFileName());
                                                source.setOriginalFile(textElementList.get(i).getFilePath());
                                                Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID source.getOriginalFile(): " + source.getOriginalFile());
                                                source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                                source.setFlipVertical(asset.getSource().getFlipVertical());
                                                source.setOrientation(asset.getSource().getOrientation());
                                                source.setRotate(asset.getSource().getRotate());
                                                // The whole rendered image is used.
                                                source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                                eventElement.setSource(source);
                                                surface.getElements().add(eventElement);
                                            } catch (Throwable e) {
                                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                            e.printStackTrace();
                        }
                    }
                    // Added even when no asset produced an element. A Throwable anywhere in the
                    // surface skips only that surface.
                    surfaceList.add(surface);
                } catch (Throwable e) {
                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                    e.printStackTrace();
                }
            }

            product.setSurfaces(surfaceList);

            //Map the rotation and flips of each element to an orientation value.
            for(SurfaceV2 surface : product.getSurfaces()) {
                for(ElementV2 surfaceElement : surface.getElements()) {
                    Source source = surfaceElement.getSource();
                    // Unlike the other layout builders, only sources with a rotation or flip are
                    // reset to NORMAL and remapped. Others keep the orientation copied from the
                    // template asset.
                    if(source != null && (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical())) {
                        source.setOrientation(ExifInterface.ORIENTATION_NORMAL);
                        switch (source.getRotate()) {
                            case 0:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                                }
                                break;
                            case 270:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_TRANSVERSE);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
                                }
                                break;
                            case 90:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                                }
                                break;
                            case 180:
                                // A half turn plus a horizontal mirror is rewritten as a vertical
                                // flip, as in the other layout builders.
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);
                                    source.setFlipHorizontal(false);
                                    source.setRotate(0);
                                    source.setFlipVertical(true);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                                }
                                break;
                        }
                    }
                }
            }
            try {
                product.setMetaInfo(GpsClient.getMetaInfo(this));
            } catch (Throwable e) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                e.printStackTrace();
            }
            // Pretty-printed, and NaN or infinite values are written instead of making Gson throw.
            String jsonString = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(product);

            try {
                File file = new File(getFilesDir(), "product_" + cartItem.getBookId() + ".json");
                Log.i(TAG, "prepareLayoutFileForCalendar: layout file path = " + file.getAbsolutePath());
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(jsonString.getBytes());
                outputStream.close();

                cartItem.appendLogLine("prepareLayoutFileForCalendar", "layoutFile", file.getName());
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "status", "completed");

                // Set only after a successful write. Otherwise the item has no layout path and
                // registerLayout returns early for it.
                cartItem.setLayoutFilePath(file.getAbsolutePath());


            } catch (Throwable e) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", e.getMessage());
                e.printStackTrace();
            }
            GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());
            Log.i(TAG, "prepareLayoutFileForCalendar-");
        } else {
            Log.i(TAG, "prepareLayoutFileForCalendar: ixriTra is null!");
        }
    }

    /**
     * Prepare the layout file of a shopping cart item and save it as a JSON file.
     */
    private void prepareLayoutFileForMPSS(ShoppingCartItem cartItem) {
        // Builds multi-photo pages: maxPages surfaces, each holding numOfPhotosPerPage print items
        // placed at the product's relative photo slots.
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
        // Same mm-to-pixel conversion as the other layouts: 203.2 mm at 300 dpi gives exactly 2400
        // px.
        double productWidth = Math.round(productWidthMM * dpi / 25.4f);
        float productHeightMM = ProductUtils.getHeightMMForProduct(printProject.getProduct());
        double productHeight = Math.round(productHeightMM * dpi / 25.4f);
        int productBleedLeft = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f);
        int productBleedTop = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f);
        int productBleedRight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f);
        int productBleedBottom = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f);
        Rect productBleed = new Rect(productBleedLeft, productBleedTop, productBleedRight, productBleedBottom);
        try {

            // Non-rotatable products take the width from the first overlay asset and the height
            // from the first surface. A missing element is logged and the general size is kept.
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
        // "page" becomes the only target template, sized to the product in pixels with its bleed.
        product.getTargetTemplate().clear();
        product.getTargetTemplate().put("page",
                new Template((int) productWidth, (int) productHeight, productBleed));

        // setup surfaces
        int maxPages = ProductUtils.getMaxPages(printProject.getProduct());
        // One surface per possible page, numbered from 1.
        for(int i = 0; i<maxPages; i++) {
            com.dranoto.v3.gps.model.Surface surface = new com.dranoto.v3.gps.model.Surface();
            surface.setType(com.dranoto.v3.gps.model.Surface.Type.PAGE);
            surface.setSurfaceIndex(String.valueOf(i+1));

            // add photo element
            int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(printProject.getProduct());
            // Page i uses print items i × n to i × n + n − 1; with 4 photos per page, page 2 uses
            // items 8 to 11. The list must hold maxPages × n items, since get throws for any index
            // past its end and this loop has no catch.
            int photoItemIndexStart = i * numOfPhotosPerPage;
            for(int j = photoItemIndexStart; j < photoItemIndexStart + numOfPhotosPerPage; j++) {
                PrintItem printItem = printItems.get(j);
                File file = new File(printItem.getUploadPath());
                RectF cropPercentage = printItem.getCropRect();
                Log.i(TAG, "prepareLayoutFileForMPSS: cropRect: " + cropPercentage);

                // setup photo target size and source file
                Relative rel = ProductUtils.getMPSSPhotoRelative(printProject.getProduct(), j % numOfPhotosPerPage);
                // Slot j % n selects the relative position, so the third photo of every page goes
                // to slot 2.
                Element element = new Element();
                double relX = rel.getX();
                double relY = rel.getY();
                // Relative x, y, width and height become left, top, right and bottom.
                element.setTarget(new Rect(relX, relY, relX + rel.getWidth(), relY + rel.getHeight()));
                Source.AwsS3Source source = new Source.AwsS3Source();
                source.setFileName(file.getName());
                source.setOriginalFile(printItem.getUploadPath());
                source.setFlipHorizontal(printItem.isFlip());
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
                // The crop copy leaves the print item's rectangle untouched. Rotation and
                // horizontal flip are applied about 0.5, 0.5 as in prepareLayoutFileForPrints.
                Matrix matrix = new Matrix();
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

        // Page count and surface count both equal maxPages.
        product.setPages(maxPages);
        product.setSurfaces(surfaces);

        // Map the rotation and flip of each source to an orientation value, 1 by default
        for(com.dranoto.v3.gps.model.Surface surface : product.getSurfaces()) {
            for(Element element : surface.getElements()) {
                Source source = element.getSource();
                if(source != null) {
                    // Every source is reset to NORMAL before its rotation and flip are remapped,
                    // as in prepareLayoutFileForPrints.
                    source.setOrientation(ExifInterface.ORIENTATION_NORMAL);
                    if(source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical()) {
                        switch (source.getRotate()) {
                            case 0:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                                }
                                break;
                            case 90:
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                                }
                                break;
                            case 180:
                                // A half turn plus a horizontal mirror becomes a vertical flip.
                                if(source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);
                                    source.setFlipHorizontal(false);
                                    source.setRotate(0);
                                    source.setFlipVertical(true);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                                }
                                break;
                            case 270:
                                if(source.isFlipHorizontal()) {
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
            // Same file name as the other layout builders: product_<bookId>.json in the files
            // directory.
            File dir = getFilesDir();
            File file = new File(dir, "product_" + cartItem.getBookId() + ".json");
            Log.i(TAG, "prepareLayoutFileForMPSS: layout file path = " + file.getAbsolutePath());

            FileOutputStream fos = new FileOutputStream(file);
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
        // Draws the book cover into a bitmap, writes it to the book's folder and registers it for
        // a separate cover upload.
        Log.i(TAG, "prepareCoverForBooks+");

        // save under the app files directory
        File dir = getFilesDir();
        // The file goes into a directory named ".nomedia" inside files/<bookId>. mkdirs returns
        // false when the directory already exists, which is only logged.
        File subFolder = new File(dir, cartItem.getBookId());
        subFolder = new File(subFolder, ".nomedia");
        Log.i(TAG, "prepareCoverForBooks: subFolder.mkdirs = " + subFolder.mkdirs());

        String filenamePrefix = subFolder.getAbsolutePath() + File.separator + "aibooks_" + cartItem.getBookId();
        Log.i(TAG, "prepareCoverForBooks: filenamePrefix = " + filenamePrefix);
        File coverFile = new File(filenamePrefix + "_cover.jpg");
        Log.i(TAG, "prepareCoverForBooks: coverImageFile = " + coverFile.getAbsolutePath());

        cartItem.appendLogLine("prepareCoverForBooks", "coverFilePath", coverFile.getAbsolutePath());

        try {
            // define the cover dimension
            int screenTemplateSize = 580;
            // The bitmap is 580 px high and the cover aspect ratio times 580 wide, truncated; an
            // aspect ratio of 1.5 gives 870 × 580. RGB_565 uses 2 bytes per pixel and has no
            // alpha.
            Bitmap bitmap = Bitmap.createBitmap((int) (ixriTra.getIxriTraParameters().getCoverAspectRatio() * screenTemplateSize),
                    screenTemplateSize, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            int backgroundColor = TemplateUtil.getCoverBackgroundColor(this, ixriTra.getCoverTemplate());
            // Draws the cover at full canvas height with the template's cover background color.
            IxriTraPageAdapterV3.drawCover(getApplicationContext(), ixriTra, canvas, 0, canvas.getHeight(), 0,
                    backgroundColor);
            FileOutputStream fos = new FileOutputStream(coverFile);
            // Encoded as PNG although the name ends in .jpg. PNG is lossless, so the quality value
            // 90 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

            // Recycled only after the write, since compress still reads the pixels.
            bitmap.recycle();

            // register and upload cover
            registerAndUploadCover(cartItem, coverFile);

        } catch (Throwable t) {
            // Any failure, such as a missing ixritra parameter, skips the cover upload for this
            // item, and preparation continues.
            cartItem.appendLogLine("prepareCoverForBooks", "error", t.getMessage());
            t.printStackTrace();
        }

        try {
            // Pushed under the book id with a suffix rather than under the plain book id.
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
        // The cover upload is separate from the item's upload map. Its UploadInfo is never put in
        // uploadInfoMap and gets no callback, so checkUploadProgress neither counts it nor waits
        // for it.
        Log.i(TAG, "registerAndUploadCover: ");
        cartItem.appendLogLine("registerAndUploadCover", "coverImageFile", coverImageFile.getName());

        GPSManager gpsManager = GPSManager.getInstance();
        RegisterCoverUploadRequest request = new RegisterCoverUploadRequest();
        request.setRegion(gpsManager.getRegion());
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(coverImageFile.getName());
        // fileToMD5 returns null for an unreadable file; the request is still sent.
        fileInfo.setMd5(fileToMD5(coverImageFile.getAbsolutePath()));
        request.setFileInfo(fileInfo);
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
                                // The answer is keyed by the file name that was sent. A missing
                                // key throws into the catch below, and the cover is then not
                                // uploaded.
                                JSONObject fileSpecs = (JSONObject) jsonObject.get(request.getFileInfo().getName());
                                // signedUrl is used for the PUT. The url is stored as the item's
                                // cover preview before the upload starts.
                                String signedUrl = (String) fileSpecs.get("signedUrl");

                                // keep the cover preview URL in shopping cart item
                                cartItem.setCoverPreviewURL((String) fileSpecs.get("url"));

                                Log.i(TAG, "registerAndUploadCover:onResponse: signedUrl received");
                                Log.i(TAG, "registerAndUploadCover:onResponse: url = " + fileSpecs.get("url"));

                                // upload cover file
                                UploadInfo uploadInfo = new UploadInfo();
                                uploadInfo.setFile(coverImageFile);
                                uploadInfo.setSignedUrl(signedUrl);
                                // Marked as a cover with index 0.
                                uploadInfo.setCover(true, 0);

                                UploadFileTask uploadFileTask = new UploadFileTask(uploadInfo);
                                uploadFileTask.setCartItem(cartItem);
                                // Runs on the upload pool like the other files and retries the
                                // same way.
                                uploadFileTask.executeOnExecutor(threadPoolExecutor);

                            } catch (Throwable t) {
                                cartItem.appendLogLine("registerAndUploadCover", "error", t.getMessage());
                                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                                t.printStackTrace();
                            }
                        } else {
                            // A failed registration is only logged; the cover is not registered
                            // again here.
                            cartItem.appendLogLine("registerAndUploadCover", "error", "response.isSuccessful() is false!");
                            gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.i(TAG, "registerAndUploadCover:onFailure: error = " + t.getMessage());
                        cartItem.appendLogLine("registerAndUploadCover", "onFailure", t.getMessage());
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                    }
                });
    }

    /**
     * Prepares plain print photos. A photo with a filter other than NONE is rendered with the
     * effect into a new file, and the others upload their original. Each print item's upload path
     * is set, which the print layout builders read later. Each new file name gets a FileInfo with
     * MD5, a path in getFiles and a map entry.
     */
    private void preparePhotosForPrints(PrintProject printProject, ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "preparePhotosForPrints+");
        List<PrintItem> printList = printProject.getPrintItems();
        Log.i(TAG, "preparePhotosForPrints printItems.size = " + printList.size());
        for (PrintItem printItem : printList) {
            String uploadPath = printItem.getPath();
            try {
                // A null filter name is treated like NONE.
                if (printItem.getFilterName() != null && !printItem.getFilterName().equals(MvEffects.Type.NONE.getName())) {
                    // The longer side, e.g. 4032 for a 4032 × 3024 photo, is passed as maxWidth
                    // for the filtered copy.
                    int maxWidth = Math.max(printItem.getWidth(), printItem.getHeight());
                    uploadPath = GpsPage.generateFileWithEffect(this, printItem.getPath(), getEffectsInstance(), printItem.getFilterName(), maxWidth);
                    Log.i(TAG, "preparePhotosForPrints: uploadPath = " + uploadPath);
                }
            } catch (Throwable throwable) {
                // A failed filter leaves uploadPath at the original path, so the unfiltered photo
                // is uploaded.
                shoppingCartItem.appendLogLine("registerAndUploadCover", "error", throwable.getMessage());
                throwable.printStackTrace();
            }
            // generateFileWithEffect may return null; the original path is used then.
            if (uploadPath == null) uploadPath = printItem.getPath();
            File imageFile = new File(uploadPath);
            // Set before the layout builders run, so the layout names exactly the file that is
            // uploaded.
            printItem.setUploadPath(uploadPath);
            // Deduplicated by file name. A photo used by several print items is listed and
            // uploaded once, and two different photos with the same name share one entry.
            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(imageFile.getName());
            if (uploadInfo == null) {
                uploadInfo = new UploadInfo();
                uploadInfo.setFile(imageFile);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(imageFile.getName());
                fileInfo.setMd5(fileToMD5(imageFile.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(imageFile.getAbsolutePath());
                shoppingCartItem.getUploadInfoMap().put(imageFile.getName(), uploadInfo);
            }
        }
        // Releases the effects engine once all photos are done; getEffectsInstance recreates it on
        // the next use.
        unInitEffects();
        Log.i(TAG, "preparePhotosForPrints: uploadInfoMap.keySet = " + shoppingCartItem.getUploadInfoMap().keySet().size());
    }

    private void prepareCoverForPrints(final ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "prepareCoverForPrints+");
        PrintProject printProject = shoppingCartItem.getPrintProject();
        // The cover image must already exist at this path. When it does not, no cover is
        // registered for the print.
        String coverFilePath = printProject.getCoverFilePath(this);
        shoppingCartItem.appendLogLine("prepareCoverForPrints", "coverFilePath", coverFilePath);
        File coverFile = new File(coverFilePath);
        if (coverFile.exists()) {
            registerAndUploadCover(shoppingCartItem, coverFile);
        }
        Log.i(TAG, "prepareCoverForPrints-");
    }

    /**
     * Gathers every file of a book: page photos and captions from the layout engine, rendered
     * title and caption images, and the two cover photos. Each one becomes a source pushed into
     * the engine plus a FileInfo and a path in the item's lists. getFileList later checks and
     * uploads them, and prepareLayoutFileForBooks refers to them. The book is walked spread by
     * spread, then the texts are rendered and the files collected.
     */
    private void preparePhotosForBooks(final CollectionMediaDescriptorDatabase.IxriTra book, final ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "preparePhotosForBooks+");
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "status", "started");
        // Both counts drop by one for each end that is not a single page, and the start index
        // moves from −1 to 1 when the book does not start with one. With 22 pages and neither end
        // single, 20 pages are walked from index 1: spreads 1, 3, …, 19, ten calls. With both ends
        // single, 22 pages from −1 give 11 calls.
        long bookPageCount = book.getNumberOfPages();
        long realBookPageCount = book.getNumberOfPages() - 1;
        int startPageIndex = -1;
        if (!book.isStartWithSinglePage()) {
            bookPageCount -= 1;
            realBookPageCount -= 1;
            startPageIndex = 1;
        }
        if (!book.isEndWithSinglePage()) {
            bookPageCount -= 1;
            realBookPageCount -= 1;
        }
        long photoCount = book.getSelectedPhotoCount();
        for (int index = startPageIndex; index < startPageIndex + bookPageCount; index += 2) {
            Log.d(TAG, "preparePhotosForBooks: pageList.startPage = " + index);
            final int finalIndex = index;
            // The lists filled in this callback are read right after the loop, so the code expects
            // each callback to have run by the time createPageRectSync returns.
            IxriTraUiEngine.getInstance().createPageRectSync(getApplicationContext(), book.getIxriTraId(), index, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                @Override
                public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageList) {
                    Log.d(TAG, "preparePhotosForBooks: pageList.size = " + pageList.size());
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        Log.d(TAG, "preparePhotosForBooks: getPageType = " + page.getPageType());
                        // Pages with a negative index are skipped.
                        if (page.getPageIndex() >= 0) {
                            if (page.getPageType() != null) {
                                switch (page.getPageType()) {

                                    // BOOK pages with a file become upload pages; pages without a
                                    // file are ignored.
                                    case BOOK: {
                                        if (page.getFilePath() != null && !page.getFilePath().isEmpty()) {
                                            shoppingCartItem.getUploadPageList().add(new GpsPage(page));
                                        }
                                        break;
                                    }
                                    case PAGE_NUMBER: {
                                        // Page numbers join the caption list only when the book
                                        // shows them.
                                        if (book.showPageNumber()) {
                                            shoppingCartItem.getCaptionList().add(page);
                                        }
                                        break;
                                    }
                                    case CAPTION: {
                                        // A caption needs non-empty text and a layout rectangle
                                        // with non-zero height. Empty or flat captions are neither
                                        // rendered nor uploaded.
                                        if (page.getText() != null && !page.getText().isEmpty()) {
                                            if (page != null && page.getLayoutRect() != null && page.getLayoutRect().top != page.getLayoutRect().bottom)
                                                shoppingCartItem.getCaptionList().add(page);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // A page without a type is treated like a BOOK page.
                                if (page.getFilePath() != null && !page.getFilePath().isEmpty()) {
                                    shoppingCartItem.getUploadPageList().add(new GpsPage(page));
                                }
                            }
                        }
                        try {
                            if (page.getFilePath() != null) {
                                String log = " FROM LayoutBuilder: filePath: " + page.getFilePath() + ", layoutRect: " + page.getLayoutRect() + ", sourceRect: " + page.getSourceRect() + ", preferRect: " + page.getPreferRect() + ", pageIndex: ";
                                shoppingCartItem.appendLogLine("upload_preparePhotosForBooks", log, page.getPageIndex().intValue());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        // Pushed under a key per start page, so each spread's log is sent
                        // separately.
                        GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_upload_layout_start_page_" + finalIndex, shoppingCartItem.getLog());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        Log.i(TAG, "preparePhotosForBooks: bookPageCount = " + realBookPageCount);
        Log.i(TAG, "preparePhotosForBooks: selectedPhotoCount = " + photoCount);
        Log.i(TAG, "preparePhotosForBooks: uploadPageList.size = " + shoppingCartItem.getUploadPageList().size());
        Log.i(TAG, "preparePhotosForBooks: captionList.size = " + shoppingCartItem.getCaptionList().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "bookPageCount", (int) realBookPageCount);
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "selectedPhotoCount", (int) photoCount);
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "uploadPageList.size", shoppingCartItem.getUploadPageList().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "captionList.size", shoppingCartItem.getCaptionList().size());
        File filesDir = getFilesDir();
        File bookDir = new File(filesDir, String.valueOf(shoppingCartItem.getBookId()));
        // Rendered texts go into files/<bookId>/.nomedia, the same directory as the cover image.
        File noMedia = new File(bookDir, ".nomedia");
        noMedia.mkdirs();
        // TextRenderer takes its fonts and page text color from the engine's current state, so
        // both are set before renderText below.
        TextRenderer.setBookFontsMap(IxriTraUiEngine.getInstance().getBookFontsMap());
        TextRenderer.setPageTextColor(IxriTraUiEngine.getInstance().getPageTextColor());

        try {
            PrintProject printProject = shoppingCartItem.getPrintProject();
            // cover dimensions are in millimetres; convert to pixels at the product dpi
            final int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
            final double rawW = printProject.getProduct().getSpecifications().getDimensions().getCover().getWidth();
            final double rawH = printProject.getProduct().getSpecifications().getDimensions().getCover().getHeight();

            // Cover width and height in pixels: 210 mm at 300 dpi is 2480.3, stored as 2480.
            final float w = Math.round(rawW * dpi / 25.4f);
            final float h = Math.round(rawH * dpi / 25.4f);
            float spine = 0.0f;
            try {
                // The spine width comes from the band whose page limits contain the page count,
                // pages − 1. Below the first band the first width is used, and above the last band
                // the last one. With bands 24–40 at 5 mm and 41–80 at 8 mm, 50 pages fall in the
                // second band; 8 mm at 300 dpi gives 94.5 px, not rounded.
                int spineSize = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().size();
                if (spineSize > 0) {
                    int pageCount = book.getNumberOfPages().intValue() - 1;
                    double rawSpine = 0.0d;
                    if (pageCount < printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getLowerLimit()) {
                        rawSpine = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getWidth();
                    } else if (pageCount > printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineSize - 1).getUpperLimit()) {
                        rawSpine = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineSize - 1).getWidth();
                    } else {
                        for (int i = 0; i < spineSize; i++) {
                            int lowerLimit = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getLowerLimit();
                            int upperLimit = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getUpperLimit();
                            if (pageCount >= lowerLimit && pageCount <= upperLimit) {
                                rawSpine = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getWidth();
                                break;
                            }
                        }
                    }
                    spine = (float) (rawSpine * dpi / 25.4f);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            Map<String, Size> sizeMap = new HashMap<>();
            // Each cover text asset is sized against the whole wrap, two cover widths plus the
            // spine. With w 2480 and spine 94.5 that is 5054 px wide.
            sizeMap.put("title1", TemplateUtil.getCoverAssetSizeById(this, book, "title1", (int) (w * 2 + spine), (int) h));
            sizeMap.put("subtitle1", TemplateUtil.getCoverAssetSizeById(this, book, "subtitle1", (int) (w * 2 + spine), (int) h));
            sizeMap.put("spine1", TemplateUtil.getCoverAssetSizeById(this, book, "spine1", (int) (w * 2 + spine), (int) h));
            // On failure the error is printed and the engine's cover asset sizes are not updated.
            IxriTraUiEngine.getInstance().updateMapCoverAssetsSize(sizeMap);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The page size for text rendering comes from a newly constructed Product's "page"
        // template minus its bleed on each side, not from this project's dimensions.
        Template pageTemplate = new Product(2.1f).getTargetTemplate().get("page");
        IxriTraUiEngine.getInstance().renderText(this, book.getIxriTraId(), noMedia.getAbsolutePath() + "/text_", new TextRenderer.RenderStrategy().setGpsTitle(true).setPageWidth((int) (pageTemplate.getWidth() - pageTemplate.getBleed().getLeft() - pageTemplate.getBleed().getRight())).setPageHeight((int) (pageTemplate.getHeight() - pageTemplate.getBleed().getBottom() - pageTemplate.getBleed().getTop())), new TextRenderer.CallBack() {
            @Override
            public void onTextBitmapSaved(CollectionMediaDescriptorDatabase.Page page, String s) {
                Log.i(TAG, "onTextBitmapSaved: type = " + page.getPageType() + " filePath = " + s);
                // Matches the saved text image to a caption by page id and stores the file path on
                // it. A page whose id is not in the caption list is ignored.
                for (CollectionMediaDescriptorDatabase.Page captionPage : shoppingCartItem.getCaptionList()) {
                    Log.d(TAG, "onTextBitmapSaved: ++ " + captionPage.getId() + " " + page.getId());
                    if (captionPage.getId().equals(page.getId())) {
                        Log.d(TAG, "onTextBitmapSaved: +++ " + s);
                        captionPage.setFilePath(s);
                        break;
                    }
                }
            }

            @Override
            public void onCoverTextBitmapSaved(String ixriTraId, String type, String path) {
                Log.i(TAG, "onCoverTextBitmapSaved: type = " + type + " filePath = " + path);
                // Cover text images are registered directly: a new map entry marked with its cover
                // source, plus a FileInfo and a path, without checking for an existing name.
                UploadInfo uploadInfo = new UploadInfo();
                File coverFile = new File(path);
                uploadInfo.setFile(coverFile);
                Source.AwsS3Source source = new Source.AwsS3Source();
                String fileName = coverFile.getName();
                source.setFileName(fileName);
                // The three known types map to the title, sub.title and spine sources. Any other
                // type is still uploaded but not pushed as a cover source.
                switch (type) {
                    case "front.cover.title":
                        uploadInfo.setCoverSource(true, "title");
                        IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), book, "title", source);
                        break;
                    case "front.cover.sub.title":
                        uploadInfo.setCoverSource(true, "sub.title");
                        IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), book, "sub.title", source);
                        break;
                    case "spine.title":
                        uploadInfo.setCoverSource(true, "spine");
                        IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), book, "spine", source);
                        break;
                }
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(coverFile.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(coverFile.getAbsolutePath());
                shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
            }
        });

        // getUploadFilePath may apply effects and returns the file that is actually uploaded. A
        // FileInfo and a path are added for every page, so the lists can hold duplicates, while
        // the map keeps one entry per name, marked as an image source.
        for (GpsPage uploadPage : shoppingCartItem.getUploadPageList()) {
            String uploadPath = uploadPage.getUploadFilePath(this, getEffectsInstance());
            File imageFile = new File(uploadPath);
            Source.AwsS3Source source = new Source.AwsS3Source();
            String fileName = imageFile.getName();
            source.setFileName(fileName);
            IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), uploadPage.getPage(), source);
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(fileName);
            fileInfo.setMd5(fileToMD5(imageFile.getAbsolutePath()));
            shoppingCartItem.getFileInfos().add(fileInfo);
            shoppingCartItem.getFiles().add(imageFile.getAbsolutePath());
            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(imageFile.getName());
            if (uploadInfo == null) {
                uploadInfo = new UploadInfo();
                uploadInfo.setFile(imageFile);
                uploadInfo.setImageSource(true);
                shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
            }
        }
        Log.i(TAG, "preparePhotosForBooks: captionList.size = " + shoppingCartItem.getCaptionList().size());
        for (CollectionMediaDescriptorDatabase.Page textPage : shoppingCartItem.getCaptionList()) {
            // Same non-zero height test as when captions were collected. The file path was set by
            // onTextBitmapSaved.
            if (textPage != null && textPage.getLayoutRect() != null && textPage.getLayoutRect().top != textPage.getLayoutRect().bottom) {
                File textFile = new File(textPage.getFilePath());
                Source.AwsS3Source source = new Source.AwsS3Source();
                String fileName = textFile.getName();
                source.setFileName(fileName);
                IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), textPage, source);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(textFile.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(textFile.getAbsolutePath());
                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(textFile.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(textFile);
                    shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
                }
            }
        }
        // Two cover pages, i = 0 and 1, each with its own photo. A page with no upload path is
        // skipped.
        for (int i = 0; i < 2; i++) {
            CollectionMediaDescriptorDatabase.Page coverPage = IxriTraUiEngine.getInstance().getCoverPage(this, book, i);
            String uploadPath = new GpsPage(coverPage).getUploadFilePath(this, getEffectsInstance());
            if (uploadPath != null) {
                File coverPhoto = new File(uploadPath);
                Log.i(TAG, "preparePhotosForBooks: coverPhoto = " + coverPhoto.getName());
                Source.AwsS3Source source = new Source.AwsS3Source();
                String fileName = coverPhoto.getName();
                source.setFileName(fileName);
                // The source is pushed for the cover page fetched from the engine again, this time
                // by application context and index.
                IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), IxriTraUiEngine.getInstance().getCoverPage(getApplicationContext(), i), source);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(coverPhoto.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(coverPhoto.getAbsolutePath());
                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileName);
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(coverPhoto);
                    uploadInfo.setCoverSource(true, i);
                    shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
                } else {
                    // An existing entry with the same name is updated with this file and cover
                    // index rather than replaced.
                    uploadInfo.setFile(coverPhoto);
                    uploadInfo.setCoverSource(true, i);
                }
            }
        }
        // Releases the effects engine after the last getUploadFilePath call.
        unInitEffects();
        Log.i(TAG, "preparePhotosForBooks: uploadInfoMap.keySet = " + shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "upload file count", shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "status", "completed");
        try {
            GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_upload_preparePhotosForBooks", shoppingCartItem.getLog());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Configures the shared IxriTraUiEngine with cover and page sizes in pixels, cover assets and
     * target rectangles. The engine then builds the book Product with createJson, which is written
     * as product_<bookId>.json. Most settings sit in their own try, so one failing setting is
     * logged and the rest still run. A failure in the size block or in createJson leaves json
     * null, and no file is written.
     */
    private void prepareLayoutFileForBooks(ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "prepareLayoutFileForBooks: ");
        PrintProject printProject = shoppingCartItem.getPrintProject();
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
        shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "status", "started");
        // A fresh logger per call; its contents are pushed as a separate log after the layout is
        // written.
        GpsLogger gpsLogger = new GpsLogger();
        IxriTraUiEngine.getInstance().setGpsLogger(gpsLogger);
        if (ixriTra != null) {
            // The cover type is stored statically on CoverLayoutEngine, so it applies to whatever
            // builds a cover next.
            CoverLayoutEngine.COVER_TYPE coverType = CoverLayoutEngine.getCoverType(ixriTra.getCoverTemplate());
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

            try {
                dpi = printProject.getProduct().getSpecifications().getBase().getDpi();

                // Cover size in pixels, mm × dpi / 25.4, rounded.
                coverWidth = Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getWidth() * dpi / 25.4f);
                coverHeight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getHeight() * dpi / 25.4f);

                // A failure while resolving the spine width leaves the spine at 0 and carries on
                try {
                    int spineCount = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().size();
                    if (spineCount > 0) {
                        // Same spine band lookup as in preparePhotosForBooks, using the page count
                        // minus one.
                        int coverPages = (int) (ixriTra.getNumberOfPages() - 1);
                        double spineMM = 0;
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

                // The product size is treated as a spread, and a page is half as wide and equally
                // high. A 406.4 mm spread at 300 dpi is 4800 px, so a page is 2400 px.
                spreadWidth = Math.round(ProductUtils.getWidthMMForProduct(printProject.getProduct()) * dpi / 25.4f);
                spreadHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct()) * dpi / 25.4f);
                spreadBleed = new Rect(
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f));

                pageWidth = spreadWidth / 2;
                pageHeight = spreadHeight;
                // Page bleed and spread bleed are both taken from the first surface.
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

                try {
                    // Passes the computed cover width, height, spine and bleed to the engine
                    // together with fixed values. These setters configure the shared singleton
                    // ahead of createJson.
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
                    // A cover on which text is not printable gets the UNSAFE element type, any
                    // other cover IMAGE.
                    if (TemplateUtil.isNotTextPrintableCover(this, ixriTra.getCoverTemplate())) {
                        IxriTraUiEngine.getInstance().setCoverElementType(Element.Type.UNSAFE);
                    } else {
                        IxriTraUiEngine.getInstance().setCoverElementType(Element.Type.IMAGE);
                    }
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                boolean isRTL = false;
                try {
                    isRTL = ProductUtils.isRTLBook(printProject.getProduct());
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }

                // Target rectangles of the cover assets, mirrored for right-to-left books, except
                // coverElement1, which is always looked up with false.
                Map<String, Rect> targetRectMap = new HashMap<>();

                try {
                    targetRectMap.put("title1", TemplateUtil.getTargetRectById(this, ixriTra, "title1", isRTL));
                    targetRectMap.put("subtitle1", TemplateUtil.getTargetRectById(this, ixriTra, "subtitle1", isRTL));
                    targetRectMap.put("spine1", TemplateUtil.getTargetRectById(this, ixriTra, "spine1", isRTL));
                    targetRectMap.put("photo1", TemplateUtil.getTargetRectById(this, ixriTra, "photo1", isRTL));
                    targetRectMap.put("coverElement1", TemplateUtil.getTargetRectById(this, ixriTra, "coverElement1", false));

                    IxriTraUiEngine.getInstance().updateMapCoverTargetRect(targetRectMap);
                } catch (Throwable t) {
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                    t.printStackTrace();
                }



                // createJson builds the whole book Product from the engine's configured state, the
                // page and spread sizes and the page background elements.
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

                Gson gson = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();
                json = gson.toJson(product);
            } catch (Throwable t) {
                shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "error", t.getMessage());
                t.printStackTrace();
            }

            try {
                // With null json no file is written and no layout path is set. registerLayout then
                // returns at its null check, and this item never completes.
                if (json != null) {
                    File homeDirectory = getFilesDir();
                    File file = new File(homeDirectory, "product_" + shoppingCartItem.getBookId() + ".json");
                    Log.i(TAG, "prepareLayoutFileForBooks: layout file path = " + file.getAbsolutePath());
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(json.getBytes());
                    fileOutputStream.close();


                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "layoutFile", file.getName());
                    shoppingCartItem.appendLogLine("prepareLayoutFileForBooks", "status", "completed");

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
            try {
                // Two logs go out under separate keys: this method's item log and the engine
                // logger's cover-surface log.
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
     * Recounts every item's upload map. An item whose entries are all completed goes to
     * registerLayout, and so does an item with an empty map; registerLayout returns early while
     * the layout is in flight or has no path. Otherwise progress is logged every few files. The
     * bar then shows the overall fraction, or the confirmation frame replaces it once every item
     * is completed or a reorder.
     */
    public void checkUploadProgress() {
        Log.i(TAG, "checkUploadProgress+");
        int uploadCount = 0;
        int totalCount = 0;
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            // Counts map entries, one per distinct file name, not the length of getFiles().
            int t = shoppingCartItem.getUploadInfoMap().size();
            int c = 0;
            Set<String> keys = shoppingCartItem.getUploadInfoMap().keySet();
            for (String key : keys) {
                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(key);
                if (uploadInfo != null) {
                    if (uploadInfo.isCompleted()) {
                        c++;
                        uploadCount++;
                    }
                }
            }
            totalCount += t;
            if (c == t) {
                shoppingCartItem.appendLogLine("uploadFiles", "state", "completed");
                logDeviceState("uploadFiles", shoppingCartItem);
                registerLayout(shoppingCartItem);
            } else {
                // Progress is logged every 5 files when there are fewer than 50, otherwise every
                // tenth of the total. With 120 files the interval is 12, so lines are added at 12,
                // 24, 36 and so on.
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
            // Overall fraction across all items: 30 of 120 files gives 0.25.
            float progress = (1.0f * (uploadCount * 1.0f / totalCount));
            progressBar.setProgress(progress);
            progressBar.invalidate();
        } else {
            // Shown only when allUploadsCompleted is true, which takes a successful
            // assetsCompleted for every item that is not a reorder.
            frmUploadProgress.setVisibility(View.GONE);
            frmConfirmation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when every item is UPLOADING_COMPLETED or REORDER_ITEM, and also for an empty list.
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
        // still in flight returns here. A failed request and the 500 retry path in assetsCompleted
        // reset it to false, which is what allows the layout to be registered again.
        if (cartItem.isLayOutUploaded()) {
            return;
        }

        // No layout path means a layout builder failed or never ran. The item is then never
        // registered and stays short of completion.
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
        // MD5 of the layout file in base64, sent in the FileInfo together with its name.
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
                        // wrongly typed value throws, and the Throwable catch below logs it and
                        // clears the layout flag, so the upload is not started.
                        JSONObject jsonResFileInfo = (JSONObject) jsonRoot.get(request.getFileInfo().getName());
                        String signedUrl = (String) jsonResFileInfo.get("signedUrl");
                        String url = (String) jsonResFileInfo.get("url");
                        // the signed URL grants upload access, so only its presence is logged
                        Log.i(TAG, "registerLayout:onResponse: signedUrl received = " + (signedUrl != null));
                        Log.i(TAG, "registerLayout:onResponse: url = " + url);
                        // The PUT runs on the upload pool, and UploadLayoutTask calls
                        // assetsCompleted when it succeeds.
                        UploadLayoutTask uploadLayoutTask = new UploadLayoutTask();
                        uploadLayoutTask.setFile(file);
                        uploadLayoutTask.setSignedUrl(signedUrl);
                        uploadLayoutTask.setCartItem(cartItem);
                        uploadLayoutTask.executeOnExecutor(threadPoolExecutor);
                    } catch (Throwable e) {
                        cartItem.appendLogLine("registerLayout", "error", e.getMessage());
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

                        e.printStackTrace();
                        cartItem.setLayOutUploaded(false);
                    }
                } else {
                    cartItem.appendLogLine("registerLayout", "error", "response.isSuccessful() is false!");
                    gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                    // Every failure path clears the flag, so the next checkUploadProgress for this
                    // item tries again.
                    cartItem.setLayOutUploaded(false);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "registerLayout:onFailure: error = " + t.getMessage());
                cartItem.appendLogLine("registerLayout", "onFailure", t.getMessage());
                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                cartItem.setLayOutUploaded(false);
            }
        });
    }

    /**
     * Creates and initialises the engine only when none exists; later calls reuse it.
     */
    private void initEffects() {
        if (mvEffects == null) {
            mvEffects = new MvEffects();
            mvEffects.init();
        }
    }

    /**
     * Effects are released when the activity pauses, unless file preparation is still using them.
     * getEffectsInstance creates and initialises them again on the next use.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // While files are being prepared the engine is kept, and the preparation methods release
        // it themselves when they finish.
        if (!preparingFiles) {
            unInitEffects();
        }
    }

    /**
     * With no engine, the call only clears an already null field.
     */
    private void unInitEffects() {
        if (mvEffects != null) {
            mvEffects.unInit();
        }
        mvEffects = null;
    }

    /**
     * Returns a ready engine, creating it again after any earlier release.
     */
    public MvEffects getEffectsInstance() {
        initEffects();
        return mvEffects;
    }

    /**
     * Reports to the server that all files and the layout of a book are uploaded. Success marks
     * the item UPLOADING_COMPLETED and reruns checkUploadProgress, which may show the
     * confirmation. Any other code marks it UPLOADING_ERROR. A 500 with an error body, while the
     * retry count is below MAX_RETRY_COUNT, is retried: listed missing files are uploaded again,
     * otherwise the layout is registered again.
     */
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
                        // The log is pushed before the outcome is handled.
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

                        if (response.isSuccessful()) {
                            cartItem.setState(ShoppingCartItem.State.UPLOADING_COMPLETED);
                            checkUploadProgress();
                        } else {
                            cartItem.setState(ShoppingCartItem.State.UPLOADING_ERROR);
                            if (response.code() == 500) {
                                Log.i(TAG, "assetsCompleted:onResponse: uploadRetryCount = " + cartItem.getUploadRetryCount());
                                if (cartItem.getUploadRetryCount() < ShoppingCartItem.MAX_RETRY_COUNT) {
                                    try {
                                        ResponseBody error = response.errorBody();
                                        if (error != null) {
                                            // The retry count rises only when an error body
                                            // exists; a 500 without one ends here.
                                            cartItem.increaseUploadRetryCount();
                                            // Clearing the flag lets registerLayout run again once
                                            // the re-uploads finish, since each re-uploaded entry
                                            // still carries its callback to checkUploadProgress.
                                            cartItem.setLayOutUploaded(false);
                                            String body = error.string();
                                            JSONObject jsonBody = new JSONObject(body);
                                            // The body must hold an "error" object. Any other
                                            // shape throws, and the catch below only logs it.
                                            JSONObject errorFileInfo = (JSONObject) jsonBody.get("error");

                                            if (errorFileInfo.has("missing")) {
                                                JSONArray matches = errorFileInfo.getJSONArray("missing");
                                                for (int matchCount = 0; matchCount < matches.length(); matchCount++) {
                                                    String missingFile = matches.getString(matchCount);
                                                    Log.i(TAG, "assetsCompleted:onResponse: missingFile = " + missingFile);
                                                    // Names not in the map are ignored. Each known file
                                                    // is marked incomplete and gets a new task that uses
                                                    // its stored signed URL.
                                                    UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(missingFile);
                                                    if (uploadInfo != null) {
                                                        uploadInfo.setCompleted(false);
                                                        UploadFileTask uploadFileTask = new UploadFileTask(uploadInfo);
                                                        uploadFileTask.setCartItem(cartItem);
                                                        uploadFileTask.executeOnExecutor(threadPoolExecutor);
                                                    }
                                                }
                                            } else {
                                                // With no missing list, the layout itself is
                                                // registered and uploaded again.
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
                        // A transport failure is only logged, and the item keeps its error state.
                        Log.i(TAG, "assetsCompleted:onResponse: error = " + t.getMessage());
                    }
                });
    }

    /**
     * Sends the layout JSON with a synchronous PUT on the calling thread; UploadLayoutTask calls
     * it from the upload pool. The Content-MD5 header carries the base64 MD5 of the file. Returns
     * true only for a success code, and every failure is reported with sendUploadError and returns
     * false.
     */
    public boolean uploadLayoutFile(File file, String signedUrl, String bookId) {
        Log.i(TAG, "uploadLayoutFile+");

        long startTime = System.currentTimeMillis();
        Request request = null;
        RequestBody requestBody = null;

        // The body streams the file when the call runs.
        requestBody = RequestBody.create(MediaType.parse("application/json"), file);
        String md5 = fileToMD5(file.getAbsolutePath());
        // An unreadable file gives a null MD5, and the upload is not attempted.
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
            // FirebasePerfOkHttpClient.execute runs the call through OkHttp and records it for
            // performance monitoring.
            okhttp3.Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadLayoutFile file = " + file.getName() + " size = " + file.length() + " response = " + response.code() + " time = " + timeTaken);
            response.close();

            if (response.isSuccessful()) {
                return true;
            } else {
                // log error...
                GPSManager.getInstance().sendUploadError(bookId, file.getName(), "HttpError", response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            // A network error is reported and returns false; UploadLayoutTask decides whether to
            // try again.
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadLayoutFile file = " + file.getName() + " size = " + file.length() + " error >>> " + e.getMessage() + " time = " + timeTaken);
            GPSManager.getInstance().sendUploadError(bookId, file.getName(), "IOException", e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Computes the file's MD5 and returns it base64-encoded without line breaks, so a 16-byte
     * digest gives a 24-character string. The file is read in 1 KB chunks, so memory use does not
     * grow with its size. Any exception, such as a missing file, returns null, and an opened
     * stream is closed in finally.
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns −1 at end of file, which ends the loop; only positive counts are
            // digested.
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
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Same PUT as uploadLayoutFile but with the image/jpeg type. UploadFileTask calls it from the
     * upload pool, and it returns true only for a success code.
     */
    private boolean uploadFileToGPS(File file, String signedUrl, final boolean isThumbOrCover, String bookId) {
        Log.i(TAG, "uploadFileToGPS+ file = " + file.getName());
        long startTime = System.currentTimeMillis();

        Request request = null;
        RequestBody requestBody = null;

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
            response.close();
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

    /**
     * Casts the application object, so the app's Application class must be StoryApplication.
     */
    public StoryApplication getStoryApplication() {
        return  ((StoryApplication) getApplication());
    }

    /**
     * Renders each text element into text_<listSize>_<i>.png inside the book's .nomedia folder
     * under the external files directory. Each image is sized from the product's width and height
     * in pixels times the element's layout rectangle. Each rendered page is saved to the database
     * with its file path and added to the upload lists if its name is new.
     */
    private void prepareTextElements(List<CollectionMediaDescriptorDatabase.Page> textElements, ShoppingCartItem cartItem, int listSize) {
        try {
            Log.i(TAG, "prepareTextElements: +");

            PrintProject printProject = cartItem.getPrintProject();
            int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
            double width = Math.round((dpi * ProductUtils.getWidthMMForProduct(printProject.getProduct())) / 25.4f);
            double height = Math.round((dpi * ProductUtils.getHeightMMForProduct(printProject.getProduct())) / 25.4f);

            File storagePath = getExternalFilesDir(null);
            File subFolder = new File(storagePath, cartItem.getBookId());
            // text images are written into a ".nomedia" folder
            File nomedia = new File(subFolder, ".nomedia");
            boolean mkdirs = nomedia.mkdirs();
            Log.i(TAG, "prepareTextElements: subFolder.mkdirs = " + mkdirs);

            for (int i=0; i<textElements.size(); i++) {
                // a failing element is skipped, the rest are still rendered
                try {
                    String text = textElements.get(i).getText();
                    File fileTextPath = new File(nomedia, "text_" + listSize + "_" + i + ".png");
                    String absolutePath = fileTextPath.getAbsolutePath();

                    // Sizes are fractions of the product: a 2480 px wide product and a rectangle
                    // from 0.1 to 0.6 give 1240 px.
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
                    // This version always centres the text, unlike the overload below, which takes
                    // an alignment.
                    TextRenderer.getInstance().render(text, absolutePath, Layout.Alignment.ALIGN_CENTER, w, h, 0, typeface, fontSize, textColor, 0.9f);
                    textElements.get(i).setFilePath(absolutePath);
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, textElements.get(i));

                    // add to files to be uploaded...
                    UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileTextPath.getName());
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

    /**
     * Renders one caption into text_<page>_<element>.png in the book's .nomedia folder under the
     * external files directory. It saves the page with its file path and adds the image to the
     * upload lists if its name is new. The text box is measured against the product size in
     * pixels, or against the cover on the first cover surface. The typeface comes from the book
     * or, for template products, from the template fonts.
     */
    private void prepareTextElements(CollectionMediaDescriptorDatabase.Page pageElement, ShoppingCartItem shoppingCartItem, int pageI, int elementI, boolean isCover, Layout.Alignment alignment) {
        try {

            Log.i(TAG, "prepareTextElements: + surfaceIndex: " + pageI + ", isCover: " + isCover);

            PrintProject p = shoppingCartItem.getPrintProject();
            int dpi = p.getProduct().getSpecifications().getBase().getDpi();

            double layoutWidth = Math.round(ProductUtils.getWidthMMForProduct(p.getProduct()) * dpi / 25.4f);
            double layoutHeight = Math.round(ProductUtils.getHeightMMForProduct(p.getProduct()) * dpi / 25.4f);

            // On the cover surface the cover size is used. A double cover doubles the height for
            // top-to-bottom or bottom-to-top directions and the width for left-to-right or
            // right-to-left, so a 2480 px wide cover becomes 4960 px.
            if (isCover && pageI == 0)
            {
                layoutWidth = Math.round(ProductUtils.getWidthMMForProductCover(p.getProduct()) * dpi / 25.4f);
                layoutHeight = Math.round(ProductUtils.getHeightMMForProductCover(p.getProduct()) * dpi / 25.4f);
                if (!ProductUtils.isSingleCoverForSelectedProduct(this)) // double
                {
                    if (ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("ttb")
                            || ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("btt")) // TTB or BTT
                        layoutHeight *= 2;
                    else if (ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("ltr")
                            || ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("rtl")) // LTR or RTL
                        layoutWidth *= 2;
                }
            }

            File path = getExternalFilesDir(null);
            File folder = new File(path, shoppingCartItem.getBookId());
            File subFolder = new File(folder, ".nomedia");
            boolean result = subFolder.mkdirs();

            Log.i(TAG, "prepareTextElements: subFolder.mkdirs = " + result);

            try {

                String text = pageElement.getText();

                // The name depends only on the page and element numbers, so rendering the same
                // slot again overwrites the file under the same upload name.
                File fileText = new File(subFolder, "text_" + pageI + "_" + elementI + ".png");
                String fileTextPath = fileText.getAbsolutePath();
                int w = (int)(layoutWidth * (pageElement.getLayoutRect().getRight() - pageElement.getLayoutRect().getLeft()));
                int h = (int)(layoutHeight * (pageElement.getLayoutRect().getBottom() - pageElement.getLayoutRect().getTop()));

                int textColor = pageElement.getTextColor();
                Float fontSize = 0.0f;
                Typeface tf = null;

                try {

                    CollectionMediaDescriptorDatabase.IxriTra book = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, p.getIxritraId());
                    tf = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, book);
                    Log.i(TAG, "prepareTextElements: user selected typeface: " + tf);

                    // Typeface order: the book's chosen typeface; then, for template products
                    // without one, the font mapped to the caption's asset id; then the
                    // "pages_font" entry. A null result still renders.
                    if (tf == null && ProductUtils.isTemplates(p.getProduct())) {

                        TemplateUtil.setBookFontsMapToUiLib(this, book.getCoverTemplate());

                        if (pageElement.getPageElementExtra() != null) {
                            String assetId = pageElement.getPageElementExtra().getAssetId();
                            tf = IxriTraUiEngine.getInstance().getBookFontsMap().get(assetId);
                            Log.i(TAG, "prepareTextElements: from assetId: " + assetId + ", typeface: " + tf);
                        }

                        if (tf == null) {
                            tf = IxriTraUiEngine.getInstance().getBookFontsMap().get("pages_font");
                            Log.i(TAG, "prepareTextElements: get pages_font, typeface: " + tf);

                        }
                    }

                } catch (Throwable th) {
                    th.printStackTrace();
                }

                Log.i(TAG, "prepareTextElements: fileTextPath: " + fileTextPath + ", width: " + w + ", height: " + h + ", typeface: " + tf + ", fontSize: " + fontSize + ", textColor: " + textColor);

                TextRenderer.getInstance().render(text, fileTextPath, alignment, w, h, 0, tf, fontSize, textColor, 0.9f);
                pageElement.setFilePath(fileTextPath);

                // Saves the caption with its new file path, so the same page index finds it on
                // later queries.
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, pageElement);

                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileText.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(fileText);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(fileText.getName());
                    fileInfo.setMd5(fileToMD5(fileText.getAbsolutePath()));

                    shoppingCartItem.getFileInfos().add(fileInfo);
                    shoppingCartItem.getFiles().add(fileText.getAbsolutePath());

                    shoppingCartItem.getUploadInfoMap().put(fileText.getName(), uploadInfo);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            Log.i(TAG, "prepareTextElements: -");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Renders one calendar event caption into event_<dateIndex>_<n>.png, sized against the product
     * in pixels. The page is saved with its path, and the image is added to the upload lists if
     * the name is new. A null typeface is passed to the renderer.
     */
    private void prepareEvents(GetTemplateResponse templateResponse, CollectionMediaDescriptorDatabase.Page pageElement, ShoppingCartItem shoppingCartItem, String dateIndex, int elementI) {
        try {

            Log.i(TAG, "prepareEvents: +");

            PrintProject p = shoppingCartItem.getPrintProject();
            int dpi = p.getProduct().getSpecifications().getBase().getDpi();

            double layoutWidth = Math.round(ProductUtils.getWidthMMForProduct(p.getProduct()) * dpi / 25.4f);
            double layoutHeight = Math.round(ProductUtils.getHeightMMForProduct(p.getProduct()) * dpi / 25.4f);

            File path = getExternalFilesDir(null);
            File folder = new File(path, shoppingCartItem.getBookId());
            File subFolder = new File(folder, ".nomedia");
            boolean result = subFolder.mkdirs();

            Log.i(TAG, "prepareEvents: subFolder.mkdirs = " + result);

            try {

                String text = pageElement.getText();

                File fileText = new File(subFolder, "event_" + dateIndex + "_" + elementI + ".png");
                String fileTextPath = fileText.getAbsolutePath();
                // Sized as in prepareTextElements: product pixels times the caption's layout
                // rectangle.
                int w = (int) (layoutWidth * (pageElement.getLayoutRect().getRight() - pageElement.getLayoutRect().getLeft()));
                int h = (int) (layoutHeight * (pageElement.getLayoutRect().getBottom() - pageElement.getLayoutRect().getTop()));

                int textColor = pageElement.getTextColor();
                Float fontSize = 0.0f;
                Typeface tf = null;

                Log.i(TAG, "prepareEvents: fileTextPath: " + fileTextPath + ", width: " + w + ", height: " + h + ", typeface: " + tf + ", fontSize: " + fontSize + ", textColor: " + textColor);

                Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;

                // get alignment
                try {

                    // Only "natural" changes the alignment. It follows the default locale's
                    // direction, ALIGN_NORMAL for left-to-right and ALIGN_OPPOSITE otherwise; any
                    // other value stays centred.
                    if ((Utils.getEventAlignment(this, templateResponse, 0) != null)
                            && (Utils.getEventAlignment(this, templateResponse, 0).equalsIgnoreCase("natural"))) {
                        alignment = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR ?
                                Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                TextRenderer.getInstance().render(text, fileTextPath, alignment, w, h, 0, tf, fontSize, textColor, 0.9f);
                pageElement.setFilePath(fileTextPath);

                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, pageElement);

                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileText.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(fileText);
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(fileText.getName());
                    fileInfo.setMd5(fileToMD5(fileText.getAbsolutePath()));

                    shoppingCartItem.getFileInfos().add(fileInfo);
                    shoppingCartItem.getFiles().add(fileText.getAbsolutePath());

                    shoppingCartItem.getUploadInfoMap().put(fileText.getName(), uploadInfo);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            Log.i(TAG, "prepareEvents: -");
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Appends available and total memory and the active network's transports and signal strength
     * to the item's log. Bytes are divided by 1048576 and shown with two decimals, so 2147483648
     * bytes reads 2048.00. With no active network the capabilities are null, and the resulting
     * exception is only logged.
     */
    private void logDeviceState(String method, ShoppingCartItem shoppingCartItem) {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            shoppingCartItem.appendLogLine(method, "memory", String.format("%.2f", memoryInfo.availMem / 1048576.0) + "/" + String.format("%.2f", memoryInfo.totalMem / 1048576.0) + " MB lowMemory: " + memoryInfo.lowMemory);

            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            shoppingCartItem.appendLogLine(method, "network", "mobileData: " + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) + " wifi: " + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) + " signalStrength: " + capabilities.getSignalStrength());
        } catch (Exception e) {
            Log.e(TAG, "logDeviceState: error = " + e.getMessage());
        }
    }

    /**
     * The screen does not close on back; btn_ok is its only exit.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Uploads one file to its signed URL on the upload pool, trying until it succeeds or six
     * attempts have been made. The result is stored on the UploadInfo, and onPostExecute reports a
     * completed file through the entry's callback, which reruns checkUploadProgress.
     */
    private class UploadFileTask extends AsyncTask<String, Integer, Void> {

        private ShoppingCartItem cartItem;
        /**
         * Attempt count for this task; a new task for the same file starts again at 0.
         */
        private int counter;
        private UploadInfo uploadInfo;

        public UploadFileTask(UploadInfo uploadInfo) {
            this.uploadInfo = uploadInfo;
        }

        public void setCartItem(ShoppingCartItem cartItem) {
            this.cartItem = cartItem;
        }

        @Override
        protected Void doInBackground(String... params) {

            // A cancelled entry is not sent, and onPostExecute then calls the callback only if the
            // entry was already completed.
            if (!uploadInfo.isCancelled()) {
                File file = uploadInfo.getFile();
                String signedUrl = uploadInfo.getSignedUrl();
                // Read once before the loop, so an entry that is already completed is not sent
                // again.
                boolean completed = uploadInfo.isCompleted();
                Log.i(TAG, "UploadFileTask:doInBackground before uploading file = " + file.getName() + " completed = " + completed);

                // Size for the log in MB with two decimals: 3670016 bytes shows as 3.50 MB.
                String size = String.format("%.2f MB", file.length() / 1048576.0);
                cartItem.appendLogLine("UploadFileTask", "uploading", file.getName() + " size: " + size + " exists: " + file.exists());

                if (!completed) {
                    boolean result;
                    // After each attempt the task sleeps counter × 2 s: 2, 4, 6, 8 and 10 s after
                    // attempts 1 to 5. The sixth attempt returns without sleeping, whatever its
                    // result.
                    do {
                        counter++;
                        long startTime = System.currentTimeMillis();
                        result = uploadFileToGPS(file, signedUrl, uploadInfo.isCover(), cartItem.getBookId());
                        long endTime = System.currentTimeMillis();
                        // Stored after every attempt, so onPostExecute sees the result of the last
                        // one.
                        uploadInfo.setCompleted(result);
                        cartItem.appendLogLine("UploadFileTask", "uploading", file.getName() + " completed = " + result + " timeTaken: " + (endTime - startTime));
                        Log.i(TAG, "UploadFileTask:doInBackground after uploading file = " + file.getName() + " result = " + result + " counter = " + counter);

                        // give up after too many attempts
                        if (counter > 5) {
                            return null;
                        }

                        // back off a little longer after each attempt
                        try {
                            Thread.sleep(counter * 2000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } while (!result);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread. A file still failing after six attempts calls nothing, so
            // progress stays where it was until something starts the file again.
            if (uploadInfo.getCallback() != null && uploadInfo.isCompleted()) {
                uploadInfo.getCallback().onCompleted();
            }
        }
    }

    /**
     * Uploads the layout JSON once an item's files are done. Success hands the item to
     * assetsCompleted, and failure lets registerLayout run again.
     */
    private class UploadLayoutTask extends AsyncTask<String, Integer, Void> {

        private File file;
        private ShoppingCartItem cartItem;
        private String signedUrl;
        /**
         * Result of the last attempt, written on the worker thread and read in onPostExecute on
         * the main thread.
         */
        private boolean uploaded;

        public void setCartItem(ShoppingCartItem cartItem) {
            this.cartItem = cartItem;
        }

        public void setSignedUrl(String signedUrl) {
            this.signedUrl = signedUrl;
        }

        public void setFile(File file) {
            this.file = file;
        }

        @Override
        protected Void doInBackground(String... params) {

            boolean result;
            int counter = 0;
            Log.i(TAG, "UploadLayoutTask:doInBackground before file = " + file.getName());
            // Repeats until the upload reports success, for at most six attempts with a growing
            // pause between them.
            do {
                counter++;
                result = uploadLayoutFile(file, signedUrl, cartItem.getBookId());
                Log.i(TAG, "UploadLayoutTask:doInBackground after file = " + file.getName() + " result = " + result + " counter = " + counter);
                // Sleeps 2, 4, 6, 8 and 10 s after failed attempts 1 to 5. A sixth failure ends
                // the loop without a pause, after 30 s of waiting in all.
                if (!result && counter <= 5) {
                    try {
                        Thread.sleep(counter * 2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (!result && counter <= 5);
            uploaded = result;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after the layout upload ends. A failed upload clears the
            // layout flag so that the layout can be registered again.
            if (uploaded) {
                // assetsCompleted starts from the main thread here.
                assetsCompleted(cartItem);
            } else {
                cartItem.setLayOutUploaded(false);
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Builds and prepares one ShoppingCartItem per book id from the intent, in order, on a
     * background thread. Book products get their cover, photos and layout from the ixritra record.
     * Other products get cover, photos and one of four layout builders chosen by type. Every found
     * project then starts its getFileList round, and preparingFiles is cleared at the end so
     * onPause may release the effects engine again.
     */
    private class PrepareFilesTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            Log.i(TAG, "PrepareFilesTask+");

            // Without the extra no item is created and no upload starts, so the progress frame
            // stays on screen.
            String[] bookIds = UploadActivity.this.getIntent().getStringArrayExtra("bookIds");
            if (bookIds != null) {

                Log.i(TAG, "PrepareFilesTask: bookIds = " + Arrays.toString(bookIds));


                // get specified bookIds
                for (String bookId : bookIds) {
                    // An id with no stored project is skipped.
                    PrintProject p = PrintProjectDatabaseHelper.getProjectByGPSBookId(getApplicationContext(), bookId);
                    if (p != null) {
                        ai.ixritra.aibooks.products.item.Product product = p.getProduct();
                        ShoppingCartItem shoppingCartItem = new ShoppingCartItem();

                        shoppingCartItem.setBookId(p.getGpsBookId());
                        shoppingCartItem.setPrintProject(p);
                        // Added before preparation, so a checkUploadProgress run for another item
                        // may already see this one with an empty map. registerLayout then returns
                        // because no layout path is set yet.
                        shoppingCartItems.add(shoppingCartItem);

                        shoppingCartItem.appendLogLine("resumeUploads", "state", "started");
                        logDeviceState("resumeUploads", shoppingCartItem);

                        // Book products set the native layout builder's flip from the book's
                        // direction. An exception leaves the flip as it was.
                        if (ProductUtils.isIxriTra(product)) {
                            try {
                                if (ProductUtils.isRTLBook(product))
                                    NativeLayoutBuilder.setFlip(true);
                                else
                                    NativeLayoutBuilder.setFlip(false);
                            } catch (Throwable th) {
                                th.printStackTrace();
                            }

                            CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(UploadActivity.this, p.getIxritraId());
                            // A book with no ixritra record gets no cover, photos or layout, but
                            // getFileList still runs for it.
                            if (ixriTra != null) {
                                
                                try {
                                    // Loads the downloaded cover layout elements when no cover
                                    // layout is loaded yet for this template.
                                    if (CoverLayoutEngine.getCoverLayout(UploadActivity.this, ixriTra.getCoverTemplate()) == null) {
                                        TemplateUtil.addDownloadedCoverLayoutElements(UploadActivity.this, TemplateUtil.getDownloadedTemplateItem(UploadActivity.this, ixriTra.getCoverTemplate()));
                                    }
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }

                                boolean isRTL = false;
                                try {
                                    isRTL = ProductUtils.isRTLBook(p.getProduct());
                                } catch (Throwable th) {
                                    th.printStackTrace();
                                }

                                // Stored statically on GpsClient for the book being prepared; the
                                // next book overwrites it.
                                GpsClient.setRtl(isRTL);

                                // The cover image is drawn and registered first.
                                // preparePhotosForBooks then pushes every file's source into the
                                // engine, and only after that does prepareLayoutFileForBooks build
                                // the JSON.
                                prepareCoverForBooks(ixriTra, shoppingCartItem);
                                preparePhotosForBooks(ixriTra, shoppingCartItem);
                                prepareLayoutFileForBooks(shoppingCartItem);
                            }
                        } else {
                            // Photos come before the layout, since preparePhotosForPrints sets the
                            // upload paths that the layout builders read.
                            prepareCoverForPrints(shoppingCartItem);
                            preparePhotosForPrints(p, shoppingCartItem);

                            // Template products go to the calendar or general template builder,
                            // and other products to the MPSS or plain print builder.
                            if (ProductUtils.isTemplates(product)) {
                                if (ProductUtils.isCalendar(product))
                                    prepareLayoutFileForCalendar(shoppingCartItem);
                                else
                                    prepareLayoutFileForProductWithTemplate(shoppingCartItem);
                            } else {
                                if (ProductUtils.isMPSS(product))
                                    prepareLayoutFileForMPSS(shoppingCartItem);
                                else
                                    prepareLayoutFileForPrints(shoppingCartItem);
                            }
                        }

                        // Runs after preparation, so the request covers every file the prepare
                        // steps added, including rendered text and QR images.
                        getFileList(shoppingCartItem);
                    }
                }
            }

            // Cleared only after all items are prepared.
            preparingFiles = false;
            return null;
        }
    }
}
