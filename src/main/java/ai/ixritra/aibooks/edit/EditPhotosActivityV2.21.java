package ai.ixritra.aibooks.edit;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;

    private WeakReference<RelativeLayout> preview;

    // region [DownloadImageTask]
    // Downloads the preview backgrounds and masks that are not yet cached in the files dir.
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {
        private List<Preview> previews = new ArrayList<>();
        private boolean isError = false;
        private DownloadImageCallBackListener downloadImageCallBackListener;
        private String previewBG;
        private String previewBGLandscape;
        private String previewBGPortrait;
        private String previewMugMaskRight;
        private String previewMugMaskLeft;
        private String previewMugMaskCenter;
        private String previewPhotoBlockMaskPortrait;
        private String previewPhotoBlockMaskLandscape;

        /**
         * The list is copied into this task's own list. A null or empty list marks the task as
         * failed up front, so the listener later gets onError.
         */
        public DownloadImageTask(List<Preview> previews, DownloadImageCallBackListener downloadImageCallBackListener) {
            if (previews != null && previews.size() > 0) {
                if (this.previews != null && this.previews.size() > 0) {
                    this.previews.clear();
                }
                this.previews.addAll(previews);
            } else {
                Log.i(TAG, "DownloadImageTask: previews is null!");
                isError = true;
            }
            this.downloadImageCallBackListener = downloadImageCallBackListener;
        }

        /**
         * The URL is the base URL plus the name, and the image is saved under that same name in
         * the files dir. A null name or an already cached file does nothing. Any failure sets
         * isError but does not stop the remaining files from being tried.
         */
        private void download(String preview) {
            if (preview == null) return;
            InputStream in = null;
            try {
                Log.i(TAG, "DownloadImageTask:download: preview file = " + preview);
                File previewFile = new File(getFilesDir(), preview);
                if (previewFile.exists()) {
                    Log.i(TAG, "DownloadImageTask:download: file already exists!");
                    return;
                }
                String previewFileURL = ProductUtils.getBaseURL() + preview;
                Log.i(TAG, "DownloadImageTask:download: preview URL = " + previewFileURL);
                in = FirebasePerfUrlConnection.openStream(new URL(previewFileURL));
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                previewFile = new File(getFilesDir(), preview);
                FileOutputStream fos = new FileOutputStream(previewFile);
                // The format is chosen from the name's suffix: PNG for names ending in "png", JPEG
                // for everything else. PNG is lossless, so the quality of 90 only affects JPEG
                // output.
                if (preview.endsWith("png"))
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                if (bitmap != null && !bitmap.isRecycled()){
                    bitmap.isRecycled();
                }
                fos.close();
                in.close();
                Log.i(TAG, "DownloadImageTask:download: preview file.path = " + previewFile.getAbsolutePath());
                Log.i(TAG, "DownloadImageTask:download: preview file.exists = " + previewFile.exists());
            } catch (Throwable e) {
                e.printStackTrace();
                isError = true;
            }
        }

        /**
         * Returns true if at least one non-null name has no file in the files dir. Null names are
         * ignored, so an all-null array returns false.
         */
        private boolean needToDownload(String[] files) {
            boolean needToDownload = false;
            for (String file : files) {
                if (file == null) continue;
                File previewFile = new File(getFilesDir(), file);
                if (!previewFile.exists()) {
                    needToDownload = true;
                }
            }
            return needToDownload;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i(TAG, "doInBackground+");
            try {
                String[] files;
                if (previews != null && previews.size() > 0){
                    for (Preview preview : previews) {
                        if (preview != null) {
                            if (preview.getSource() != null) {
                                previewBG = preview.getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBG: " + previewBG);
                            }
                            if (preview.getPortrait() != null) {
                                previewBGPortrait = preview.getPortrait().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGPortrait: " + previewBGPortrait);
                            }
                            if (preview.getLandscape() != null) {
                                previewBGLandscape = preview.getLandscape().getSource();
                                Log.i(TAG, "DownloadImageTask:doInBackground: previewBGLandscape: " + previewBGLandscape);
                            }
                            Log.i(TAG, "DownloadImageTask:doInBackground: preview.getAssets() : " + preview.getAssets());
                            if (preview.getAssets() != null && preview.getAssets().size() > 0) {
                                for (PreviewAsset previewAsset : preview.getAssets()) {
                                    Log.i(TAG, "DownloadImageTask:doInBackground: previewAsset.getType(): " + previewAsset.getType());
                                    // Type names are matched case-insensitively. Unknown types are
                                    // ignored, and a later asset of the same type replaces the
                                    // earlier name.
                                    if (previewAsset.getType().equalsIgnoreCase("left")) {
                                        previewMugMaskLeft = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("right")) {
                                        previewMugMaskRight = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("center")) {
                                        previewMugMaskCenter = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("portrait")) {
                                        previewPhotoBlockMaskPortrait = previewAsset.getName();
                                    } else if (previewAsset.getType().equalsIgnoreCase("landscape")) {
                                        previewPhotoBlockMaskLandscape = previewAsset.getName();
                                    }
                                }
                            }
                        }

                        // Fields are only overwritten when the current preview supplies a value,
                        // so names from an earlier preview carry over. Each pass can re-check and
                        // re-download files already fetched for a previous preview, but existing
                        // files are skipped.
                        files = new String[]{previewBG, previewBGPortrait, previewBGLandscape, previewMugMaskLeft,
                                previewMugMaskRight, previewMugMaskCenter, previewPhotoBlockMaskPortrait, previewPhotoBlockMaskLandscape};
                        boolean needToDownload = needToDownload(files);
                        Log.i(TAG, "DownloadImageTask:doInBackground: needToDownload " + needToDownload);
                        if (needToDownload) {
                            // Runs once for every preview that has a missing file. Each call shows
                            // the progress dialog on the UI thread, and onPostExecute hides it.
                            publishProgress();
                            for (int i = 0; i < files.length; i++) {
                                download(files[i]);
                            }
                        }
                    }
                }
                else {
                    Log.i(TAG, "DownloadImageTask:doInBackground: previews is null!");
                    isError = true;
                }
            } catch (Exception e) {
                Log.i(TAG, "DownloadImageTask:DownloadImageTask: error " + e.getMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            hideProgressDialog();
            startHelpJourney();
            if (downloadImageCallBackListener != null) {
                if (isError) {
                    downloadImageCallBackListener.onError();
                } else {
                    downloadImageCallBackListener.onCompleted();
                }
            }
        }
    }

    public interface DownloadImageCallBackListener {
        public void onCompleted();
        public void onError();
    }
    // endregion

}
