package ai.ixritra.aibooks.edit;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Background;
import ai.ixritra.aibooks.products.item.Mask;
import ai.ixritra.aibooks.products.item.OverlayV2;
import ai.ixritra.aibooks.products.item.OverlaysPreviews;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.products.item.PreviewV2;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Thumbnail;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EditPhotosActivityV2 extends AppCompatActivity implements SurfaceHolder.Callback {

    private static final String TAG;

    private Product product;
    private EditPhotosAdapter photosAdapter;
    private WeakReference<RelativeLayout> preview;

    /**
     * Accepts only paths strictly below dir. Appending the separator stops a sibling such as
     * "files2" from matching "files" by prefix, and dir itself does not count as inside. If the
     * path cannot be resolved, the file is treated as outside and skipped.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the mask, overlay, background and preview images named in overlaysPreviews into
     * getFilesDir(), then derives pressed, crop-mask and rotated copies from them. Any file
     * already on disk is reused, so a later run only fills in what is missing.
     */
    private class DownloadOverlaysTaskV2 extends AsyncTask<Void, Void, Void> {

        private List<String> downloadList = new ArrayList<>();
        private List<String> rotateList = new ArrayList<>();
        private List<String> pressedList = new ArrayList<>();
        private List<String> cropMaskList = new ArrayList<>();
        private List<String> rotatedPressedList = new ArrayList<>();
        private List<String> rotatedCropMaskList = new ArrayList<>();

        private OverlaysPreviews overlaysPreviews;

        public DownloadOverlaysTaskV2(OverlaysPreviews overlaysPreviews) {
            this.overlaysPreviews = overlaysPreviews;
        }

        /**
         * Runs on the UI thread and fills every work list before doInBackground reads them.
         * Rotated variants are queued only when the product is rotatable.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Mask mask = overlaysPreviews.getMask();
            if (mask != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: mask = " + mask.getSource());
                downloadList.add(mask.getSource());
                cropMaskList.add(mask.getSource());
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(mask.getSource());
                    rotatedCropMaskList.add(mask.getSource());
                }
            }

            OverlayV2 overlay = overlaysPreviews.getOverlay();
            if (overlay != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: overlay = " + overlay.getSource());
                downloadList.add(overlay.getSource());
                pressedList.add(overlay.getSource());
                if (product.getSpecifications().isRotatable()) {
                    rotateList.add(overlay.getSource());
                    rotatedPressedList.add(overlay.getSource());
                }
                // The server-supplied rotated overlay is only downloaded. It is not added to the
                // pressed or rotate lists.
                OverlayV2 rotated = overlay.getRotated();
                if (rotated != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: rotated = " + rotated.getSource());
                    downloadList.add(rotated.getSource());
                }
            }

            Thumbnail thumbnail = overlaysPreviews.getThumbnail();
            if (thumbnail != null) {
                Background background = thumbnail.getBackground();
                if (background.getSource() != null) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: background = " + background.getSource());
                    downloadList.add(background.getSource());
                }
            }

            PreviewV2 previewV2 = overlaysPreviews.getPreview();
            if (previewV2 != null) {
                Log.i(TAG, "DownloadOverlaysTaskV2: preview = " + previewV2.getSource());
                downloadList.add(previewV2.getSource());
                if (previewV2.getAssets() != null) {
                    for (PreviewAsset previewAsset :previewV2.getAssets()) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: previewAsset = " + previewAsset.getName());
                        downloadList.add(previewAsset.getName());
                    }
                }
            }


            // The progress dialog is shown only when a source file is missing. Derived pressed,
            // crop-mask and rotated files are not checked here.
            boolean needToDownload = false;
            for (String fileName : downloadList) {
                File file = new File(getFilesDir(), fileName);
                if (!file.exists()) {
                    needToDownload = true;
                    break;
                }
            }
            Log.i(TAG, "DownloadOverlaysTaskV2: needToDownload = " + needToDownload);

            if (needToDownload) {
                showProgressDialog();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Log.i(TAG, "DownloadOverlaysTaskV2: downloadList.size = " + downloadList.size());
            Log.i(TAG, "DownloadOverlaysTaskV2: rotateList.size = " + rotateList.size());

            // Order matters here. Downloads must finish before the derived files are built from
            // them, and the rotated crop-mask and pressed loops read from "rotated", which only
            // rotateFile fills.
            for (String downloadFile : downloadList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: downloadFile = " + downloadFile);
                File file = new File(getFilesDir(), downloadFile);
                if (!file.exists()) {
                    downloadFile(downloadFile);
                } else {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
                }
            }

            for (String pressedFile : pressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: pressedFile = " + pressedFile);
                File file = new File(getFilesDir(), pressedFile);
                if (file.exists()) {
                    createPressedFile(getFilesDir(), pressedFile);
                }
            }

            for (String cropMaskFile : cropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: cropMaskFile = " + cropMaskFile);
                File file = new File(getFilesDir(), cropMaskFile);
                if (file.exists()) {
                    createCropMask(getFilesDir(), cropMaskFile);
                }
            }

            for (String rotateFile : rotateList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotateFile = " + rotateFile);
                File file = new File(getFilesDir(), rotateFile);
                if (file.exists()) {
                    rotateFile(rotateFile);
                }
            }

            for (String rotatedCropMaskFile : rotatedCropMaskList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedCropMaskFile = " + rotatedCropMaskFile);
                File rotatedDir = new File(getFilesDir(), "rotated");
                File file = new File(rotatedDir, rotatedCropMaskFile);
                if (file.exists()) {
                    createCropMask(rotatedDir, rotatedCropMaskFile);
                }
            }

            for (String rotatedPressedFile : rotatedPressedList) {
                Log.i(TAG, "DownloadOverlaysTaskV2: rotatedPressedFile = " + rotatedPressedFile);
                File rotatedDir = new File(getFilesDir(), "rotated");
                File file = new File(rotatedDir, rotatedPressedFile);
                if (file.exists()) {
                    createPressedFile(rotatedDir, rotatedPressedFile);
                }
            }

            return null;
        }

        /**
         * The name is appended to the base URL and also used as a path under getFilesDir(). A name
         * that resolves outside that directory is dropped before any request is made.
         */
        private void downloadFile(String downloadFile) {
            File file = new File(getFilesDir(), downloadFile);
            String url = ProductUtils.getBaseURL() + downloadFile;
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.path = " + file.getAbsolutePath());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- URL = " + url);
            if (!isInsideDir(getFilesDir(), file)) {
                Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
                return;
            }
            if (!file.exists()) {
                try {
                    // The body is decoded and re-encoded as PNG, so the saved file is always PNG
                    // whatever the server sent. A download error is only logged, and the later
                    // loops skip the file because it still does not exist.
                    Bitmap bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(new URL(url)));
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.close();
                } catch (Exception e) {
                    Log.i(TAG, "DownloadOverlaysTaskV2: -- download error");
                }
            }
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.length = " + file.length());
            Log.i(TAG, "DownloadOverlaysTaskV2: -- file.exists = " + file.exists());
        }

        /**
         * Writes a copy of the image into a "pressed" subfolder next to it, drawn at alpha 192 of
         * 255 (about 75% opacity). An existing pressed copy is kept as is.
         */
        private void createPressedFile(File dir, String originalFile) {
            File file = new File(dir, originalFile);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();
                File pressedFile = new File(pressedDir, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setAlpha(192);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(resultBitmap);
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);
                    try {
                        FileOutputStream out = new FileOutputStream(pressedFile);
                        resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Writes the crop mask into the same "pressed" subfolder under the same file name that
         * createPressedFile uses.
         */
        private void createCropMask(File dir, String originalFile) {
            File file = new File(dir, originalFile);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File pressedDir = new File(dir, "pressed");
                pressedDir.mkdirs();
                File pressedFile = new File(pressedDir, file.getName());
                if (!pressedFile.exists()) {
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(128);
                    Canvas canvas = new Canvas();
                    canvas.setBitmap(resultBitmap);
                    // The canvas starts fully covered in black at alpha 128.
                    canvas.drawRect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), paint);
                    // DST_OUT keeps the black only where the mask is transparent: result alpha =
                    // 128 × (1 − maskAlpha/255). An opaque mask pixel gives 0 (clear), and a
                    // transparent one stays at 128 (half-dark).
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);
                    try {
                        FileOutputStream out = new FileOutputStream(pressedFile);
                        resultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.path = " + pressedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.length = " + pressedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- pressed file.exists = " + pressedFile.exists());
            }
        }

        /**
         * Rotates 90° clockwise into getFilesDir()/rotated under the same name, so a 400×300 image
         * becomes 300×400. Filtering smooths the resampled pixels, and an existing rotated copy is
         * not rebuilt.
         */
        private void rotateFile(String originalFile) {
            File file = new File(getFilesDir(), originalFile);
            Log.i(TAG, "DownloadOverlaysTaskV2: -- original file.path = " + file.getAbsolutePath());
            if (file.exists()) {
                File ROTATED_DIR = new File(getFilesDir(), "rotated");
                ROTATED_DIR.mkdirs();
                File rotatedFile = new File(ROTATED_DIR, file.getName());
                if (!rotatedFile.exists()) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                            originalBitmap.getWidth(),
                            originalBitmap.getHeight(), matrix, true);
                    try {
                        FileOutputStream out = new FileOutputStream(rotatedFile);
                        // PNG is lossless, so the quality value 90 has no effect.
                        rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    } catch (Exception e) {
                        Log.i(TAG, "DownloadOverlaysTaskV2: -- error");
                    }
                }
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.length = " + rotatedFile.length());
                Log.i(TAG, "DownloadOverlaysTaskV2: -- rotated file.exists = " + rotatedFile.exists());
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTaskV2: Completed!");
            // Runs on the UI thread after all files are processed, so the adapter and preview see
            // whatever files were produced.
            photosAdapter.notifyDataSetChanged();
            init2DPreviewV2();
        }
    }

    /**
     * Builds the 2D preview for the MPSS flow behind a progress dialog.
     */
    private class PreviewMPSSTask extends AsyncTask<Void, Void, Void> {

        public PreviewMPSSTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgressDialog();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The preview touches views, so doInBackground only posts it to the UI thread. The
            // posted runnable is queued before onPostExecute, so the preview is built before the
            // dialog is hidden.
            EditPhotosActivityV2.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // Template products use a separate preview path.
                        if (ProductUtils.isTemplates(product)) {
                            startPreview2DForMPSSwithTemplate();
                        } else {
                            startPreview2DForMPSS();
                        }
                        getFrmPreview2D().setVisibility(View.VISIBLE);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                hideProgressDialog();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads each key of downloadMap (a file name) from its mapped URL into getFilesDir(). For
     * rotatable products it also writes a 90° copy into "rotated".
     */
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;

        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Set<String> keys = downloadMap.keySet();
            for (String fileName : keys) {
                Log.i(TAG, "DownloadOverlaysTask: fileName = " + fileName);
                // Each file has its own try block, so a failed download or decode skips only that
                // file and the loop continues.
                try {
                    File file = new File(getFilesDir(), fileName);
                    if (!isInsideDir(getFilesDir(), file)) {
                        Log.i(TAG, "DownloadOverlaysTask: -- download error");
                        continue;
                    }
                    if (!file.exists()) {
                        String url = downloadMap.get(fileName);
                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + url);
                        Bitmap bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(new URL(url)));
                        FileOutputStream out = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        out.close();
                    }
                    Log.i(TAG, "DownloadOverlaysTask: -- file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.length = " + file.length());
                    Log.i(TAG, "DownloadOverlaysTask: -- file.exists = " + file.exists());

                    // A rotated copy is made only from an original that exists and only if its
                    // target stays inside "rotated". An existing rotated copy is reused.
                    if (product.getSpecifications().isRotatable()) {
                        File ROTATED_DIR = new File(getFilesDir(), "rotated");
                        ROTATED_DIR.mkdirs();
                        File rotatedFile = new File(ROTATED_DIR, fileName);
                        if (!rotatedFile.exists() && file.exists() && isInsideDir(ROTATED_DIR, rotatedFile)) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            Bitmap originalBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0,
                                    originalBitmap.getWidth(),
                                    originalBitmap.getHeight(), matrix, true);
                            FileOutputStream out = new FileOutputStream(rotatedFile);
                            rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                            out.close();
                        }
                        Log.i(TAG, "DownloadOverlaysTask: -- rotated file.path = " + rotatedFile.getAbsolutePath());
                        Log.i(TAG, "DownloadOverlaysTask: -- rotated file.length = " + rotatedFile.length());
                        Log.i(TAG, "DownloadOverlaysTask: -- rotated file.exists = " + rotatedFile.exists());
                    }

                    // Nothing is done per file in onProgressUpdate beyond the superclass call.
                    publishProgress();
                } catch (Exception e) {
                    Log.i(TAG, "DownloadOverlaysTask: -- download error");
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Unlike the V2 task, a missing rotated copy also counts here, so the dialog appears
            // even when only the rotation still has to run.
            boolean needToDownload = false;
            Set<String> keys = downloadMap.keySet();
            for (String fileName : keys) {
                File file = new File(getFilesDir(), fileName);
                if (!file.exists()) {
                    needToDownload = true;
                }
                if (product.getSpecifications().isRotatable()) {
                    File rotatedDir = new File(getFilesDir(), "rotated");
                    File rotatedFile = new File(rotatedDir, fileName);
                    if (!rotatedFile.exists()) {
                        needToDownload = true;
                    }
                }
            }
            Log.i(TAG, "DownloadOverlaysTask: needToDownload = " + needToDownload);

            if (needToDownload) {
                showProgressDialog();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Log.i(TAG, "DownloadOverlaysTask: Completed!");
            photosAdapter.notifyDataSetChanged();
            init2DPreview();
        }
    }

}
