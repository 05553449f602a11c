package ai.ixritra.aibooks.calendar.ui;

import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.modelviewer.engine.RenderCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArrangeCalActivity extends AppCompatActivity {

    private static final String TAG = ArrangeCalActivity.class.getSimpleName();

    /**
     * Downloads every background and mask image named by the previews into getFilesDir(), skipping
     * names already present there, then reports onError or onCompleted to the listener on the UI
     * thread.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {

        private List<Preview> previews = new ArrayList<>();
        private String previewBGLandscape;
        private String previewBGPortrait;
        private String previewBG;
        private String previewMugMaskLeft;
        private String previewMugMaskRight;
        private String previewMugMaskCenter;
        private String previewPhotoBlockMaskLandscape;
        private String previewPhotoBlockMaskPortrait;
        private EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener;
        private boolean isError = false;

        public DownloadImageTask(List<Preview> previews, EditPhotosActivityV2.DownloadImageCallBackListener downloadImageCallBackListener){
            // A null or empty list leaves previews empty and marks the task as failed, so the
            // listener always receives onError for it.
            if(previews!=null && previews.size()>0){
                if(this.previews!=null && this.previews.size()>0){
                    this.previews.clear();
                }
                this.previews.addAll(previews);
            }else{
                Log.i(TAG, "DownloadImageTask: previews is null!");
                this.isError = true;
            }
            this.downloadImageCallBackListener = downloadImageCallBackListener;
        }

        /**
         * Returns true if any non-null name has no local file. Null entries are skipped. If an
         * exception is thrown, the result found up to that point is returned.
         */
        private boolean needToDownload(String[] previewImgMaskArray){
            boolean needToDownload = false;
            try{
                for(String previewImgMask: previewImgMaskArray){
                    if(previewImgMask!=null){
                        File previewImgMaskFile = new File(getFilesDir(), previewImgMask);
                        if(!previewImgMaskFile.exists()){
                            needToDownload = true;
                        }
                    }
                }

            }catch (Throwable e){
                e.printStackTrace();
            }
            return needToDownload;
        }

        private void download(String previewFile){
            try{
                if(previewFile!=null){
                    Log.i(TAG, "DownloadImageTask:download: preview file = " + previewFile);
                    File previewFileLandscape = new File(getFilesDir(), previewFile);
                    if(previewFileLandscape.exists()){
                        Log.i(TAG, "DownloadImageTask:download: file already exists!");
                    }else{
                        // The relative name is both the remote path after the base URL and the
                        // local file name, so an existing local file counts as cached.
                        String previewFileURL = ProductUtils.getBaseURL() + previewFile;
                        Log.i(TAG, "DownloadImageTask:download: preview URL = " + previewFileURL);
                        InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(previewFileURL));
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        previewFileLandscape = new File(getFilesDir(),
                                previewFile);
                        FileOutputStream file = new FileOutputStream(previewFileLandscape);
                        // The format follows only the "png" suffix, and every other name is
                        // re-encoded as JPEG. The quality value has no effect on PNG, which is
                        // lossless.
                        if(previewFile.endsWith("png")){
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, file);
                        }else{
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, file);
                        }

                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.isRecycled();
                        }
                        file.close();
                        inputStream.close();

                        Log.i(TAG, "DownloadImageTask:download: preview file.path = " + previewFileLandscape.getAbsolutePath());
                        Log.i(TAG, "DownloadImageTask:download: preview file.exists = " + previewFileLandscape.exists());
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
                // One failed file marks the whole task as failed, but the remaining names are
                // still attempted.
                this.isError = true;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "doInBackground+");
            try {
                if(previews!=null && previews.size()>0){
                    for(Preview preview: previews){
                        if(preview!=null){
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
                            if(preview.getAssets()!=null && preview.getAssets().size()>0) {
                                for (PreviewAsset previewAsset : preview.getAssets()) {
                                    Log.i(TAG, "DownloadImageTask:doInBackground: previewAsset.getType(): " + previewAsset.getType());
                                    // Types match case-insensitively, and unknown types are
                                    // ignored. A later asset of the same type replaces the earlier
                                    // name. A null type throws, which ends the whole loop in the
                                    // outer catch.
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

                        // These fields are not reset per preview, so a name set by an earlier
                        // preview is checked again here. Files already on disk are skipped inside
                        // download().
                        String[] previewImgMaskArray = {previewBG, previewBGPortrait, previewBGLandscape, previewMugMaskLeft, previewMugMaskRight, previewMugMaskCenter, previewPhotoBlockMaskPortrait, previewPhotoBlockMaskLandscape};
                        boolean needToDownload = this.needToDownload(previewImgMaskArray);
                        Log.i(TAG, "DownloadImageTask:doInBackground: needToDownload " + needToDownload);
                        if(needToDownload){
                            // This runs once per preview that is missing a file, so the progress
                            // dialog may be requested more than once.
                            publishProgress();
                            for(String previewImgMask: previewImgMaskArray){
                                download(previewImgMask);
                            }
                        }
                    }
                }else{
                    Log.i(TAG, "DownloadImageTask:doInBackground: previews is null!");
                    this.isError = true;
                }
            }catch (Throwable e){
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
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Called whether or not the dialog was shown.
            hideProgressDialog();
            if(downloadImageCallBackListener !=null){
                if(isError){
                    downloadImageCallBackListener.onError();
                }else{
                    downloadImageCallBackListener.onCompleted();
                }
            }
        }
    }

    /**
     * Saves the project off the UI thread behind a progress dialog, then signals the callback with
     * a null bitmap.
     */
    private class SaveProjectTask extends AsyncTask<Void, Void, Void> {

        private RenderCallback renderCallback;
        public SaveProjectTask(RenderCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                saveProject(null);
            }catch (Throwable e){
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                showProgressDialog();
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try{
                hideProgressDialog();
                if(renderCallback !=null){
                    renderCallback.onRenderBitmapComplete(null);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys of downloadMap are local file names under getFilesDir(), and values are the URLs to
     * fetch them from.
     */
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;
        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Each file is handled on its own, so a failure for one file is logged and the loop
            // moves on to the next.
            for(String fileName: downloadMap.keySet()){
                Log.i(TAG, "DownloadOverlaysTask: fileName = " + fileName);
                try {
                    File file = new File(getFilesDir(),
                            fileName);
                    if(!file.exists()){
                        String fileURL = this.downloadMap.get(fileName);
                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + fileURL);
                        Bitmap bitmap = BitmapFactory.decodeStream(
                                FirebasePerfUrlConnection.openStream(new URL(fileURL)));
                        FileOutputStream out = new FileOutputStream(file);
                        // Always written as PNG, whatever the file name's extension.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    }
                    Log.i(TAG, "DownloadOverlaysTask: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.length = " + file.length());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.exists = " + file.exists());
                    // Publishes once per file, whether it was downloaded or already present.
                    // onProgressUpdate adds nothing beyond the base call.
                    publishProgress();

                }catch (Throwable e){
                    Log.i(TAG, "DownloadOverlaysTask: -- download error");
                }
            }
            return null;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
                boolean needToDownload = false;
                // Runs on the UI thread before any download, so the dialog appears only when at
                // least one file is missing at the start.
                for(String fileName: downloadMap.keySet()){
                    File file = new File(getFilesDir(),
                            fileName);
                    if(!file.exists()){
                        needToDownload = true;
                    }
                }
                Log.i(TAG, "DownloadOverlaysTask: needToDownload = " + needToDownload);
                if(needToDownload){
                    showProgressDialog();
                }
            }catch (Throwable e){
                e.printStackTrace();
            }

        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.i(TAG, "DownloadOverlaysTask: Completed!");
            // Runs after every entry has been tried, including when some downloads failed.
            init2DPreview();
        }
    }
}
