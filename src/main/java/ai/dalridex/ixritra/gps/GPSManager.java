/*
 * Collects a book's files, then talks to the print server in a fixed order. prepareCoverImage and
 * preparePhotos fill uploadInfoMap, keyed by upload name. registerUploads asks which names the
 * server holds, marks those completed, and stores signed URLs and file keys for the rest. Callers
 * then put each file with uploadFile, build and put the layout through registerLayout and
 * uploadLayoutFile, and finish with assetsCompleted. Network replies arrive on Retrofit callbacks,
 * while put blocks its thread. One MvEffects instance is shared by every page render until
 * unInitEffects releases it.
 */
package ai.dalridex.ixritra.gps;

import ai.ixritra.aibooks.checkout.UploadActivity;
import ai.ixritra.aibooks.checkout.gps.AssetsCompletedRequest;
import ai.ixritra.aibooks.checkout.gps.RegisterLayoutUploadRequest;
import ai.ixritra.aibooks.checkout.gps.RegisterUploadRequest;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.gps.GpsClient;
import com.dranoto.v3.gps.model.Product;
import com.dranoto.v3.gps.model.Template;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads one ordered photo book to the print server again: it collects the book's photo and
 * cover files, asks the server which it lacks, has them signed, puts them, then writes and
 * registers the layout (product.json) and reports the assets complete. The server is reached
 * through the checkout's print-server client.
 */
public class GPSManager {
    /**
     * Log tag for the caught failures below.
     */
    private static final String TAG = "GPSManager";

    /**
     * Result of a single server step. onCompleted carries a signed URL or a status code, depending
     * on the caller.
     */
    public interface CallbackListener {
        void onCompleted(String message);

        void onError();
    }

    /**
     * onCompleted receives the names the server already held. Names that needed signing are not in
     * that list.
     */
    public interface RegisterUploadsListener {
        void onCompleted(List<String> completedFiles);

        void onError();
    }

    private final Context context;
    private final CollectionMediaDescriptorDatabase.IxriTra ixriTra;
    private final String orderId;
    /**
     * LinkedHashMap keeps files in the order collected. A later file with the same upload name
     * replaces the earlier entry.
     */
    private final Map<String, UploadInfo> uploadInfoMap = new LinkedHashMap<>();
    /**
     * Only photo pages are listed here; covers go only into uploadInfoMap.
     */
    private final List<GpsPage> uploadPageList = new ArrayList<>();
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Created on first use by getEffectsInstance and released by unInitEffects.
     */
    private MvEffects mvEffects;

    public GPSManager(Context context, Application application, CollectionMediaDescriptorDatabase.IxriTra ixriTra, String orderId) {
        this.context = context;
        this.ixriTra = ixriTra;
        this.orderId = orderId;
    }

    /**
     * Every server call goes through the checkout package's singleton for its interface, auth and
     * region.
     */
    private static ai.ixritra.aibooks.checkout.gps.GPSManager client() {
        return ai.ixritra.aibooks.checkout.gps.GPSManager.getInstance();
    }

    /**
     * Upload names are file names with spaces as underscores, as the server knows them.
     */
    private static String uploadName(File file) {
        return file.getName().replaceAll(" ", "_");
    }

    /**
     * A null path means the page produced no file, so nothing is queued. Only cover entries are
     * flagged, with their spread index.
     */
    private void addUpload(String path, boolean cover, int coverIndex) {
        if (path == null) {
            return;
        }
        File file = new File(path);
        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.setFile(file);
        if (cover) {
            uploadInfo.setCover(true, coverIndex);
        }
        uploadInfoMap.put(uploadName(file), uploadInfo);
    }

    /**
     * Lazily creates and initializes one MvEffects. It is reused until unInitEffects, which must
     * be called to release it.
     */
    public MvEffects getEffectsInstance() {
        if (mvEffects == null) {
            mvEffects = new MvEffects();
            mvEffects.init();
        }
        return mvEffects;
    }

    public void unInitEffects() {
        if (mvEffects != null) {
            mvEffects.unInit();
            mvEffects = null;
        }
    }

    /**
     * Collects both cover images and shows the front one.
     */
    public void prepareCoverImage(final ImageView imgCover) {
        // Spreads 0 and 1 are the two cover images. Both are queued, and only spread 0 is
        // displayed.
        for (int coverSpread = 0; coverSpread < 2; coverSpread++) {
            GpsPage gpsPage = new GpsPage(IxriTraUiEngine.getInstance().getCoverPage(context, ixriTra, coverSpread));
            String path = gpsPage.getUploadFilePath(context, getEffectsInstance());
            addUpload(path, true, coverSpread);
            if (coverSpread == 0 && path != null && imgCover != null) {
                // post runs the decode and set on the view's UI thread, because this loop may run
                // on a worker thread.
                imgCover.post(() -> imgCover.setImageBitmap(BitmapFactory.decodeFile(path)));
            }
        }
    }

    /**
     * Collects the photo of every book page that has one.
     */
    public void preparePhotos() {
        for (CollectionMediaDescriptorDatabase.Page page : CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.getIxriTraId())) {
            // A page with no type counts as a book page, as does a BOOK page. Other page types are
            // skipped.
            boolean photo = page.getPageType() == null || page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK;
            // Pages also need a non-negative index and a non-empty file path. For example, a page
            // at index -1 or with an empty path is left out.
            if (photo && page.getPageIndex() != null && page.getPageIndex() >= 0
                    && page.getFilePath() != null && !page.getFilePath().isEmpty()) {
                GpsPage gpsPage = new GpsPage(page);
                uploadPageList.add(gpsPage);
                // The rendered path may still be null, in which case addUpload skips it while the
                // page stays in uploadPageList.
                addUpload(gpsPage.getUploadFilePath(context, getEffectsInstance()), false, -1);
            }
        }
    }

    public Map<String, UploadInfo> getUploadInfoMap() {
        return uploadInfoMap;
    }

    public List<GpsPage> getUploadPageList() {
        return uploadPageList;
    }

    private FileInfo fileInfo(String name, File file) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(name);
        // The MD5 comes from UploadActivity.fileToMD5 and is what the server checks against the
        // Content-MD5 header used in put.
        fileInfo.setMd5(UploadActivity.fileToMD5(file.getAbsolutePath()));
        return fileInfo;
    }

    /**
     * Asks which files the server already holds, then has the others signed. The listener gets
     * the names of the files already held.
     */
    public void registerUploads(final String bookId, final RegisterUploadsListener listener) {
        GetFilesRequest getFilesRequest = new GetFilesRequest();
        // The request sends the upload names, which are also the keys used to match the server's
        // reply.
        getFilesRequest.setFiles(new ArrayList<>(uploadInfoMap.keySet()));
        client().getGpsInterface().getFileList(client().getGpsAuth(), bookId, getFilesRequest).enqueue(new Callback<GetFilesResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetFilesResponse> call, @NonNull Response<GetFilesResponse> response) {
                // A failed HTTP status or an empty body ends the flow with onError and no signing
                // request.
                if (!response.isSuccessful() || response.body() == null) {
                    listener.onError();
                    return;
                }
                // A missing found list is treated as empty, so every file is sent for signing.
                final List<String> found = response.body().getFound() == null ? new ArrayList<>() : response.body().getFound();
                List<FileInfo> fileInfos = new ArrayList<>();
                for (Map.Entry<String, UploadInfo> entry : uploadInfoMap.entrySet()) {
                    // Held files are marked completed so callers can skip uploading them.
                    if (found.contains(entry.getKey())) {
                        entry.getValue().setCompleted(true);
                    } else {
                        fileInfos.add(fileInfo(entry.getKey(), entry.getValue().getFile()));
                    }
                }
                // When every file is already held, signing is skipped and the listener completes
                // at once.
                if (fileInfos.isEmpty()) {
                    listener.onCompleted(found);
                    return;
                }
                RegisterUploadRequest request = new RegisterUploadRequest();
                request.setRegion(client().getRegion());
                request.setFiles(fileInfos);
                client().getGpsInterface().registerUploads(client().getGpsAuth(), bookId, request).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        try {
                            // The reply is a JSON object keyed by upload name. Unknown names are
                            // ignored, and a name absent from the reply keeps no signed URL.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            Iterator<String> keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                String name = keys.next();
                                UploadInfo uploadInfo = uploadInfoMap.get(name);
                                if (uploadInfo != null) {
                                    // signedUrl is required, so getString throws if it is absent
                                    // and the catch reports onError. fileKey is optional and may
                                    // stay null.
                                    uploadInfo.setSignedUrl(jsonObject.getJSONObject(name).getString("signedUrl"));
                                    uploadInfo.setFileKey(jsonObject.getJSONObject(name).optString("fileKey", null));
                                }
                            }
                            listener.onCompleted(found);
                        } catch (Throwable e) {
                            // Also catches a null body, since response.body() is read without a
                            // check.
                            Log.i(TAG, "registerUploads: " + e);
                            listener.onError();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        listener.onError();
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<GetFilesResponse> call, @NonNull Throwable t) {
                listener.onError();
            }
        });
    }

    /**
     * Writes the book's layout to product.json and has it signed; the listener gets the signed URL.
     */
    public void registerLayout(final String bookId, final CallbackListener listener) {
        // The same product.json in the app's files directory is later hashed for the request, so
        // createJson must write to this file.
        final File layoutFile = new File(context.getFilesDir(), "product.json");
        try {
            // The page template's width and height size the layout that createJson writes.
            Template page = new Product(2.1f).getTargetTemplate().get("page");
            GpsClient.getInstance().createJson(context, ixriTra, bookId, orderId, page.getWidth(), page.getHeight());
        } catch (Throwable e) {
            Log.i(TAG, "registerLayout: " + e);
            listener.onError();
            return;
        }
        RegisterLayoutUploadRequest request = new RegisterLayoutUploadRequest();
        request.setRegion(client().getRegion());
        request.setFileInfo(fileInfo(layoutFile.getName(), layoutFile));
        client().getGpsInterface().registerLayout(client().getGpsAuth(), bookId, request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    // The reply is keyed by the layout file name, "product.json", and its
                    // signedUrl goes to the listener.
                    listener.onCompleted(new JSONObject(response.body().string()).getJSONObject(layoutFile.getName()).getString("signedUrl"));
                } catch (Throwable e) {
                    Log.i(TAG, "registerLayout: " + e);
                    listener.onError();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                listener.onError();
            }
        });
    }

    /**
     * Tells the server the book's files are all in place. On success the listener gets the HTTP
     * code as text, for example "200".
     */
    public void assetsCompleted(String bookId, final CallbackListener listener) {
        AssetsCompletedRequest request = new AssetsCompletedRequest();
        request.setRegion(client().getRegion());
        request.setBookId(bookId);
        client().getGpsInterface().assetsCompleted(client().getGpsAuth(), request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    listener.onCompleted(String.valueOf(response.code()));
                } else {
                    listener.onError();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                listener.onError();
            }
        });
    }

    /**
     * Puts the file to its signed URL with its Content-MD5; blocks, and tells whether the server
     * took it.
     */
    private boolean put(File file, String signedUrl, String contentType) {
        // A file whose MD5 cannot be computed, or a missing signed URL, fails before any network
        // call.
        String md5 = UploadActivity.fileToMD5(file.getAbsolutePath());
        if (md5 == null || signedUrl == null) {
            return false;
        }
        Request request = new Request.Builder()
                .url(signedUrl)
                .addHeader("Content-MD5", md5)
                .put(RequestBody.create(MediaType.parse(contentType), file))
                .build();
        // execute blocks, so this must run off the main thread, where Android forbids network
        // calls. try-with-resources closes the response body.
        try (okhttp3.Response response = okHttpClient.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Throwable e) {
            Log.i(TAG, "put: " + file.getName() + " " + e);
            return false;
        }
    }

    public boolean uploadFile(File file, String signedUrl, boolean isCover) {
        // Photos and covers alike are sent as image/jpeg.
        return put(file, signedUrl, "image/jpeg");
    }

    public boolean uploadLayoutFile(File file, String signedUrl) {
        // The layout goes with a JSON content type to the URL returned by registerLayout.
        return put(file, signedUrl, "application/json");
    }
}
