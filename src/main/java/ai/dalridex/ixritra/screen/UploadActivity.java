/*
 * Drives the upload of one photo-book order and shows its progress on a three-state screen
 * (uploading, confirmation, completed). onCreate reads the order, builds a GPSManager and starts
 * PrepareFilesTask. That task prepares the images and registers the uploads, then either uploads
 * the remaining files through UploadFileTask or goes straight to the layout step. When uploadCount
 * reaches totalCount - 1, registerLayout runs once and uploads product.json through
 * UploadLayoutTask, which then reports the assets as complete. The shared state field drives the
 * back-button rule and is written to the order database at each milestone.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.database.OrderDatabaseHelper;
import ai.dalridex.ixritra.database.OrderEntity;
import ai.dalridex.ixritra.gps.GPSManager;
import ai.dalridex.ixritra.gps.GpsPage;
import ai.dalridex.ixritra.gps.UploadInfo;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.model.Source;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UploadActivity extends AppCompatActivity {

    private static final String TAG = "UploadActivity";

    private GPSManager gpsManager;

    private ImageView imgCover;
    private TextView txtProgress;
    private ProgressBar progressBarLoading;
    private ProgressBar progressBarUpload;
    private RelativeLayout frameConfirmation;
    private LinearLayout frameUploading;
    private LinearLayout frameCompleted;
    private TextView txtOrderNumber;
    private ImageView imgClose;
    private TextView txtPrice;

    private long startUpload;
    private OrderEntity orderEntity;
    private CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private List<String> files = new ArrayList<>();
    /**
     * Names already uploaded, as reported by registerUploads. uploadFiles compares them with
     * space-to-underscore file names, so any file listed here is not uploaded again.
     */
    private List<String> completedFiles = new ArrayList<>();
    /**
     * Guarded by the synchronized registerLayout so the layout step starts at most once, even when
     * several UploadFileTasks reach the threshold.
     */
    private boolean layOutCreated;
    /**
     * uploadCount counts finished files. totalCount is the number of upload entries plus one for
     * the layout file. Both are read on the UI thread and written by background tasks under the
     * activity lock.
     */
    private int uploadCount;
    private int totalCount;
    private int failedCount;

    /**
     * Replaced wholesale by the map GPSManager returns once uploads are registered. Only its
     * values are used when uploading.
     */
    private Map<String, UploadInfo> uploadInfoMap = new HashMap<>();

    /**
     * Caps parallel file and layout uploads at three. onDestroy shuts it down, and the isShutdown
     * checks stop new uploads from being queued after that.
     */
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);
    private List<GpsPage> uploadPageList = new ArrayList<>();
    private List<CollectionMediaDescriptorDatabase.Page> captionList = new ArrayList<>();

    /**
     * Starts as UPLOADING_FILES, so the back button is blocked from the moment the screen opens.
     * Its ordinal is what updateOrderDB stores.
     */
    private ShoppingCartItem.State state = ShoppingCartItem.State.UPLOADING_FILES;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        imgCover = findViewById(R.id.img_cover);
        progressBarLoading = findViewById(R.id.progress_bar);
        progressBarUpload = findViewById(R.id.progress_bar_upload);
        frameConfirmation = findViewById(R.id.frm_confirmation);
        frameUploading = findViewById(R.id.frame_body_uploading);
        frameCompleted = findViewById(R.id.frame_body_completed);
        txtOrderNumber = findViewById(R.id.txt_order_number);
        txtProgress = findViewById(R.id.txt_progress);
        txtPrice = findViewById(R.id.txt_price);
        imgClose = findViewById(R.id.img_close);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        // Without an "order" extra, no manager is built and no task runs. The screen stays in its
        // initial state, and back stays blocked.
        orderEntity = (OrderEntity) getIntent().getSerializableExtra("order");

        Log.i(TAG, "onCreate: orderEntity = " + orderEntity);

        if (orderEntity != null) {

            ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks
                    .query(this, orderEntity.getIxriTraId());

            gpsManager = new GPSManager(getApplicationContext(), getApplication(), ixriTra,
                    orderEntity.getOrderId());

            // Runs on the shared AsyncTask pool, not threadPoolExecutor, so preparation still
            // starts if that pool is later shut down.
            new PrepareFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed: state = " + state);

        // Leaving is allowed only in the error or completed states. During either upload phase, a
        // toast asks the user to wait instead.
        if (state != ShoppingCartItem.State.UPLOADING_FILES &&
                state != ShoppingCartItem.State.UPLOADING_LAYOUT) {
            finish();
        } else {
            ToastUtils.showToast(this, R.string.txt_please_bear_with_us_and_do_n_not_exit_the_app_);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // gpsManager is only created when an order was passed in
        if (gpsManager != null) {
            gpsManager.unInitEffects();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown() lets tasks already submitted finish but refuses new ones. uploadFiles and the
        // layout callback check for this before queuing work.
        threadPoolExecutor.shutdown();
    }

    private void uploadFiles() {
        Log.i(TAG, "uploadFiles+");
        // Returns quietly once the activity has been destroyed, so no uploads are queued on a pool
        // that rejects them.
        if (threadPoolExecutor.isShutdown()) {
            return;
        }

        this.state = ShoppingCartItem.State.UPLOADING_FILES;

        startUpload = System.currentTimeMillis();
        // For each page, a source is pushed whose name follows the same space-to-underscore rule
        // used for the uploaded files, so engine entries and uploaded names match. For example,
        // "page 3.jpg" becomes "page_3.jpg".
        for (GpsPage page : uploadPageList) {
            File file = new File(page.getUploadFilePath(this, gpsManager.getEffectsInstance()));
            Source.AwsS3Source source = new Source.AwsS3Source();
            source.setFileName(file.getName().replaceAll(" ", "_"));
            IxriTraUiEngine.getInstance().pushSource(getApplicationContext(),
                    page.getPage(), source);
        }

        for (CollectionMediaDescriptorDatabase.Page page : captionList) {
            File file = new File(page.getFilePath());
            Source.AwsS3Source source = new Source.AwsS3Source();
            source.setFileName(file.getName().replaceAll(" ", "_"));
            IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), page, source);
        }

        for (String filename : uploadInfoMap.keySet()) {
            UploadInfo uploadInfo = uploadInfoMap.get(filename);
            File file = uploadInfo.getFile();
            // The map key is dropped. The name checked against completedFiles comes from the file
            // itself, sanitised the same way.
            filename = file.getName().replaceAll(" ", "_");

            Log.i(TAG, "uploadFiles: file path = " + file.getAbsolutePath() +
                    " exists = " + file.exists());

            if (file.exists()) {

                // Files already reported as uploaded are skipped. Their share of the progress is
                // already in uploadCount from the registerUploads callback.
                if (!completedFiles.contains(filename)) {
                    new UploadFileTask(uploadInfo).executeOnExecutor(threadPoolExecutor);
                }
            }
        }

        // Spreads 0 and 1 are the two covers. Their files are in uploadInfoMap, so the loop above
        // uploads each once; here only their sources are pushed. A cover with no upload path is
        // skipped entirely.
        for (int coverSpread = 0; coverSpread < 2; coverSpread++) {
            GpsPage gpsPage = new GpsPage(IxriTraUiEngine.getInstance()
                    .getCoverPage(this, ixriTra, coverSpread));
            String filePath = gpsPage.getUploadFilePath(this, gpsManager.getEffectsInstance());

            if (filePath != null) {
                File file = new File(filePath);
                Source.AwsS3Source source = new Source.AwsS3Source();
                String filename = file.getName().replaceAll(" ", "_");
                source.setFileName(filename);

                IxriTraUiEngine.getInstance().pushSource(getApplicationContext(),
                        IxriTraUiEngine.getInstance().getCoverPage(getApplicationContext(),
                                coverSpread), source);

                Log.i(TAG, "uploadFiles: cover path = " + file.getAbsolutePath() +
                        " exists = " + file.exists());
            }
        }

        // Called once every upload has been queued. The tasks use only the file paths and signed
        // URLs they were given, not the effects instance.
        gpsManager.unInitEffects();
    }

    /**
     * Synchronized on the activity, the same lock UploadFileTask holds when it updates the
     * counters.
     */
    private synchronized void registerLayout() {
        Log.i(TAG, "registerLayout layOutCreated = " + layOutCreated);

        if (!layOutCreated) {
            layOutCreated = true;
            // Saves the order with state UPLOADING_LAYOUT, which the callers set just before
            // calling here.
            updateOrderDB(orderEntity);

            gpsManager.registerLayout(orderEntity.getAlbumId(), new GPSManager.CallbackListener() {
                @Override
                public void onCompleted(String signedUrl) {
                    Log.i(TAG, "registerLayout:onCompleted:");
                    if (threadPoolExecutor.isShutdown()) {
                        return;
                    }
                    // The layout is read from product.json in the app's files directory.
                    // GPSManager.registerLayout must have written it there before calling
                    // onCompleted.
                    File layOutFile = new File(getFilesDir(), "product.json");

                    UploadLayoutTask task = new UploadLayoutTask();
                    task.setFile(layOutFile);
                    task.setSignedUrl(signedUrl);
                    task.executeOnExecutor(threadPoolExecutor);
                }

                @Override
                public void onError() {
                    Log.i(TAG, "registerLayout:onError:");
                    // A failed layout registration is final. layOutCreated stays true, so
                    // registerLayout will not try again.
                    state = ShoppingCartItem.State.UPLOADING_ERROR;
                    updateOrderDB(orderEntity);
                }
            });
        }
    }

    private void updateConfirmationUI() {
        // Fills the bar to its maximum, totalCount, then hides it and shows the order number and
        // price in place of the progress text.
        progressBarUpload.setProgress(totalCount);
        frameUploading.setVisibility(View.INVISIBLE);
        frameCompleted.setVisibility(View.VISIBLE);
        progressBarUpload.setVisibility(View.GONE);
        txtOrderNumber.setVisibility(View.VISIBLE);
        imgClose.setVisibility(View.VISIBLE);

        txtProgress.setText(R.string.txt_order_number);
        txtOrderNumber.setText(orderEntity.getOpenCartOrderId());
        txtPrice.setText(orderEntity.getAmount());
    }

    /**
     * The status is saved as the enum ordinal, so reordering ShoppingCartItem.State changes
     * the meaning of stored orders.
     */
    private void updateOrderDB(OrderEntity order) {
        OrderDatabaseHelper.getOrderByOrderId(order.getOrderId(), getApplicationContext());

        order.setStatus(state.ordinal());
        OrderDatabaseHelper.updateOrder(order, getApplicationContext());
    }

    private class PrepareFilesTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread. Cover and photo preparation must finish before
            // registerUploads, whose result depends on the prepared pages.
            gpsManager.prepareCoverImage(imgCover);
            gpsManager.preparePhotos();

            gpsManager.registerUploads(orderEntity.getAlbumId(), new GPSManager.
                    RegisterUploadsListener() {
                @Override
                public void onCompleted(List<String> completedFiles) {
                    Log.i(TAG, "registerUploads:onCompleted:");
                    // The lists are taken from the manager only after registration completes, so
                    // uploadFiles sees the final set of files and signed URLs.
                    uploadInfoMap = gpsManager.getUploadInfoMap();
                    uploadPageList = gpsManager.getUploadPageList();
                    UploadActivity.this.completedFiles = completedFiles;
                    uploadCount = completedFiles.size();
                    String progress = getString(R.string.txt_preparing_your_book__d__d);
                    // The +1 stands for the layout file. With 5 registered files, totalCount is 6,
                    // and the layout step starts once uploadCount reaches 5.
                    totalCount = uploadInfoMap.size() + 1;
                    txtProgress.setText(String.format(progress, uploadCount, totalCount));
                    progressBarUpload.setMax(totalCount);
                    progressBarUpload.setProgress(uploadCount);

                    Log.i(TAG, "registerUploads:onCompleted: " +
                            "uploaded = " + uploadCount + "/" + totalCount);

                    // If every registered file is already on the server, the file stage is skipped
                    // entirely and the layout is registered at once.
                    if (uploadCount == (totalCount - 1)) {
                        state = ShoppingCartItem.State.UPLOADING_LAYOUT;
                        registerLayout();
                    } else {
                        uploadFiles();
                    }
                }

                @Override
                public void onError() {
                    Log.i(TAG, "registerUploads:onError:");
                    state = ShoppingCartItem.State.UPLOADING_ERROR;
                    // A registration error only records UPLOADING_ERROR. No upload is attempted,
                    // and back is allowed again.
                    updateOrderDB(orderEntity);
                }
            });

            return null;
        }
    }

    private class UploadLayoutTask extends AsyncTask<String, Integer, Void> {

        private String signedUrl;
        private File file;

        public String getSignedUrl() {
            return signedUrl;
        }

        public void setSignedUrl(String signedUrl) {
            this.signedUrl = signedUrl;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // counter only feeds the log, to show how many attempts each upload took.
            int counter = 0;
            boolean completed = false;
            Log.i(TAG, "UploadLayoutTask:doInBackground before" +
                    " file = " + file.getName() + " completed = " + completed);
            // Retries until uploadLayoutFile returns true, with no attempt limit and no delay
            // between attempts.
            while (!completed) {
                counter++;
                completed = gpsManager.uploadLayoutFile(file, signedUrl);

                Log.i(TAG, "UploadLayoutTask:doInBackground after" +
                        " file = " + file.getName() +
                        " result = " + completed + " counter = " + counter);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread once the layout file is uploaded. Only a successful
            // assetsCompleted moves the order to UPLOADING_COMPLETED and shows the confirmation.
            gpsManager.assetsCompleted(orderEntity.getAlbumId(), new GPSManager.CallbackListener() {
                @Override
                public void onCompleted(String message) {
                    Log.i(TAG, "assetsCompleted:onCompleted: ");
                    state = ShoppingCartItem.State.UPLOADING_COMPLETED;
                    updateConfirmationUI();
                    updateOrderDB(orderEntity);
                }

                @Override
                public void onError() {
                    Log.i(TAG, "assetsCompleted:onError: ");
                    state = ShoppingCartItem.State.UPLOADING_ERROR;
                    // Unlike the other error paths, this one also tells the user with a toast
                    // before saving the error state.
                    ToastUtils.showToast(UploadActivity.this, "Upload Error");
                    updateOrderDB(orderEntity);
                }
            });

            super.onPostExecute(aVoid);
        }
    }

    private class UploadFileTask extends AsyncTask<String, Integer, Void> {

        private UploadInfo uploadInfo;
        private int counter;

        public UploadFileTask(UploadInfo uploadInfo) {
            this.uploadInfo = uploadInfo;
        }

        @Override
        protected Void doInBackground(String... strings) {
            File file = uploadInfo.getFile();
            String signedUrl = uploadInfo.getSignedUrl();
            // A file already marked complete skips the loop, but still counts toward uploadCount
            // below.
            boolean completed = uploadInfo.isCompleted();

            Log.i(TAG, "UploadFileTask:doInBackground before" +
                    " file = " + file.getName() + " completed = " + completed);

            if (!completed) {
                while (!completed) {
                    counter++;

                    completed = gpsManager.uploadFile(file, signedUrl, uploadInfo.isCover());
                    // The flag is written back to the shared UploadInfo, so that object records
                    // the outcome of each attempt.
                    uploadInfo.setCompleted(completed);
                    Log.i(TAG, "UploadFileTask:doInBackground after" +
                            " file = " + file.getName() +
                            " result = " + completed + " counter = " + counter);
                }
            }

            // Cover uploads advance uploadCount too, since totalCount includes them. The lock is
            // needed because up to three tasks finish in parallel.
            synchronized (UploadActivity.this) {
                if (completed) {
                    uploadCount++;
                } else {
                    failedCount++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.i(TAG, "UploadFileTask:onPostExecute:" +
                    " uploaded = " + uploadCount +
                    " failed = " + failedCount);

            long now = System.currentTimeMillis();
            Log.i(TAG, "UploadFileTask:onPostExecute:" +
                    " timeTaken = " + (now - startUpload));

            String progress = getString(R.string.txt_preparing_your_book__d__d);
            txtProgress.setText(String.format(progress, uploadCount, totalCount));
            progressBarUpload.setProgress(uploadCount);

            // Checked after each file on the UI thread. Several tasks may pass this test, but
            // registerLayout's layOutCreated flag lets only the first one start the layout upload.
            // For example, with totalCount 6, the fifth finished file triggers it.
            if (uploadCount == (totalCount - 1)) {
                state = ShoppingCartItem.State.UPLOADING_LAYOUT;
                registerLayout();
            }

            super.onPostExecute(aVoid);
        }
    }
}
